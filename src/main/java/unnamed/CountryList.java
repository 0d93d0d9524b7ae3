package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The countries the screens offer, read from /countries.txt: one "code|name" row a line. Row 0 is
 * the "any" entry with code "".
 */
public class CountryList
{

    public String[] names;
    public String[] codes;
    /** Each row of the last country search result, as a place in names and codes. */
    public int[] indexes;

    public CountryList()
    {
        Vector rows = new Vector();
        try
        {
            InputStream in = getClass().getResourceAsStream("/countries.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1)
            {
                if (c == '\n')
                {
                    rows.addElement(line.toString());
                    line.setLength(0);
                }
                else if (c != '\r')
                {
                    line.append((char) c);
                }
            }
            reader.close();
        }
        catch (IOException e)
        {
        }
        names = new String[rows.size()];
        codes = new String[rows.size()];
        for (int i = 0; i < names.length; i++)
        {
            String row = (String) rows.elementAt(i);
            int bar = row.indexOf('|');
            codes[i] = row.substring(0, bar);
            names[i] = row.substring(bar + 1);
        }
    }

    /**
     * The name of a code; "" for an unknown code.
     */
    public String getCountryName(String code)
    {
        for (int i = 0; i < codes.length; i++)
        {
            if (codes[i].equals(code))
            {
                return names[i];
            }
        }
        return "";
    }
}
