/*
 * Stand-in for the vCircles community server: a small HTTP server on 127.0.0.1 that answers the
 * binary requests of the phone app in the format unnamed.NetworkTask writes and reads. All state is
 * kept in memory; it is seeded from a plain text data file at start and never written back.
 * E-mails are not sent: each one is kept in outbox and printed to stdout.
 */
package server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class CommunityServer
{
    private static final String BAD_LOGIN = "Invalid username or password.";
    private static final String NO_CIRCLE = "No such vCircle.";
    private static final String NO_MEMBER = "No such member.";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final int MAX_ROWS = 20;

    /** One Hashtable per e-mail sent: from, to, subject, text, file_type, attachment (byte[]). */
    public final Vector outbox = new Vector();

    private HttpServer http;
    private final Vector types = new Vector();          // String[] {shown name, sent value}
    private final Hashtable members = new Hashtable();  // username -> Member
    private final Vector memberOrder = new Vector();    // Member, oldest first
    private final Hashtable circles = new Hashtable();  // lower-cased name -> Circle
    private final Vector circleOrder = new Vector();    // Circle, oldest first
    private final Vector messages = new Vector();       // Message, oldest first
    private final Hashtable images = new Hashtable();   // image name -> byte[]

    private static final class Member
    {
        String username, password, town = "", country = "", mobile = "", email = "", height = "";
        long birth;             // seconds since epoch, 0 = unknown
        byte gender;            // 0 male, 1 female
        int weight;
        boolean hidden;
        String[] photos = {"", "", ""};
        Vector blog = new Vector(); // String[] {title, text, date, imageName}, oldest first
    }

    private static final class Circle
    {
        String name, admin, type, country, description, town = ""; // country "" = global, town "" = any
        boolean isPublic, external, countryOnly;
        int age1, age2;         // 0 = no bound
        byte gender = 2;        // 2 = any
        Vector members = new Vector(); // usernames
    }

    private static final class Message
    {
        String from, to, circle, text; // to is "" for a noticeboard post
        long date;
        boolean read;
    }

    private static final class Refusal extends Exception
    {
        Refusal(String message)
        {
            super(message);
        }
    }

    private final class Handler implements HttpHandler
    {
        public void handle(HttpExchange exchange) throws IOException
        {
            byte[] answer = answer(readAll(exchange.getRequestBody()));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String dataFile = args.length > 1 ? args[1] : "stubs/server-data.txt";
        CommunityServer server = start(port, dataFile);
        System.out.println("vCircles server stand-in listening on 127.0.0.1:" + server.getPort());
    }

    /** Loads dataFile and starts serving on 127.0.0.1:port (0 = any free port). */
    public static CommunityServer start(int port, String dataFile) throws IOException
    {
        CommunityServer server = new CommunityServer();
        server.load(dataFile);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.http.createContext("/", server.new Handler());
        server.http.setExecutor(null);
        server.http.start();
        return server;
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    /** The invite code of a circle: the first five hex digits of MD5(lower-cased name + "INVITE_SALT"). */
    public static String inviteCode(String circle)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest((circle.toLowerCase() + "INVITE_SALT").getBytes("UTF-8"));
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < 3; i++)
            {
                hex.append(Integer.toHexString((digest[i] >> 4) & 15));
                hex.append(Integer.toHexString(digest[i] & 15));
            }
            return hex.toString().substring(0, 5);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    private void load(String dataFile) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
        int number = 0;
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                number++;
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#"))
                {
                    loadRecord(line.split("\\|", -1));
                }
            }
        }
        catch (RuntimeException e)
        {
            throw new IOException(dataFile + " line " + number + ": " + e);
        }
        finally
        {
            reader.close();
        }
    }

    private void loadRecord(String[] f)
    {
        if (f[0].equals("type") && f.length == 3)
        {
            types.addElement(new String[] {f[1], f[2]});
        }
        else if (f[0].equals("member") && f.length == 12 && members.get(f[1]) == null)
        {
            Member m = addMember(f[1], f[2]);
            m.birth = parseDate(f[3]);
            m.gender = Byte.parseByte(f[4]);
            m.town = f[5];
            m.country = f[6];
            m.mobile = f[7];
            m.email = f[8];
            m.weight = Integer.parseInt(f[9]);
            m.height = f[10];
            m.hidden = "true".equals(f[11]);
        }
        else if (f[0].equals("circle") && f.length == 14 && circles.get(key(f[1])) == null && members.get(f[2]) != null)
        {
            Circle c = new Circle();
            c.name = f[1];
            c.admin = f[2];
            c.type = f[3];
            c.country = f[4];
            c.isPublic = "true".equals(f[5]);
            c.external = "true".equals(f[6]);
            c.description = f[7];
            c.age1 = Integer.parseInt(f[8]);
            c.age2 = Integer.parseInt(f[9]);
            c.gender = (byte) Integer.parseInt(f[10]);
            c.town = f[11];
            c.countryOnly = "true".equals(f[12]);
            c.members.addElement(c.admin);
            String[] names = f[13].split(",");
            for (int i = 0; i < names.length; i++)
            {
                String name = names[i].trim();
                if (name.length() > 0 && members.get(name) == null)
                {
                    throw new IllegalArgumentException("unknown member " + name);
                }
                if (name.length() > 0 && !c.members.contains(name))
                {
                    c.members.addElement(name);
                }
            }
            circles.put(key(c.name), c);
            circleOrder.addElement(c);
        }
        else
        {
            throw new IllegalArgumentException("unknown record, wrong number of fields, name listed twice or unknown admin");
        }
    }

    private static long parseDate(String date)
    {
        if (date.length() == 0 || date.equals("0"))
        {
            return 0;
        }
        String[] ymd = date.split("-");
        Calendar cal = Calendar.getInstance(UTC);
        cal.clear();
        cal.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        return cal.getTime().getTime() / 1000;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
        {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    private static Hashtable readParams(DataInputStream in) throws IOException
    {
        Hashtable params = new Hashtable();
        int count = in.readShort();
        for (int i = 0; i < count; i++)
        {
            String key = in.readUTF();
            int tag = in.readByte();
            Object value;
            switch (tag)
            {
                case 'S':
                    value = in.readUTF();
                    break;
                case 'I':
                    value = Integer.valueOf(in.readInt());
                    break;
                case 'B':
                    value = Byte.valueOf(in.readByte());
                    break;
                case 'Z':
                    value = Boolean.valueOf(in.readBoolean());
                    break;
                case 'A':
                    value = new byte[in.readInt()];
                    in.readFully((byte[]) value);
                    break;
                default:
                    throw new IOException("unknown tag " + tag);
            }
            params.put(key, value);
        }
        return params;
    }

    private synchronized byte[] answer(byte[] body) throws IOException
    {
        ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream();
        DataOutputStream payload = new DataOutputStream(payloadBytes);
        boolean ok;
        String message;
        try
        {
            int type;
            Hashtable params;
            try
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
                type = in.readByte();
                params = readParams(in);
            }
            catch (IOException e)
            {
                throw new Refusal("Bad request.");
            }
            message = serve(type, params, payload);
            ok = true;
        }
        catch (Refusal r)
        {
            ok = false;
            message = r.getMessage();
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            ok = false;
            message = "Server error: " + e;
        }
        ByteArrayOutputStream answerBytes = new ByteArrayOutputStream();
        DataOutputStream answer = new DataOutputStream(answerBytes);
        answer.writeBoolean(ok);
        answer.writeUTF(message);
        if (ok)
        {
            answer.write(payloadBytes.toByteArray());
        }
        return answerBytes.toByteArray();
    }

    /** Serves one request: writes its payload to out and returns the message, or refuses. */
    private String serve(int type, Hashtable p, DataOutputStream out) throws Refusal, IOException
    {
        String username = str(p, "username");
        String password = str(p, "password");
        Member me = null;
        boolean exempt = "|5|9|14|19|20|21|23|24|".indexOf("|" + type + "|") >= 0;
        if (!exempt || (username.length() > 0 && password.length() > 0))
        {
            refuseIf(username.length() == 0, BAD_LOGIN);
            me = (Member) members.get(username);
            boolean mayBeNew = type == 1 || type == 2;
            refuseIf(me == null ? !mayBeNew || password.length() == 0 : !me.password.equals(password), BAD_LOGIN);
        }
        switch (type)
        {
            case 0:
                out.writeInt((int) me.birth);
                out.writeByte(me.gender);
                out.writeUTF(me.town);
                out.writeUTF(me.mobile);
                out.writeUTF(me.email);
                writeNames(out, circlesOf(me));
                return "Welcome, " + me.username + ".";
            case 1:
                return create(p, username, password, me);
            case 2:
                return join(p, username, password, me);
            case 4:
            case 5:
                return circleMembers(type, p, me, out);
            case 6:
            case 12:
                return message(type, p, me);
            case 7:
            case 8:
            case 13:
            case 15:
                return listMessages(type, me, out);
            case 9:
                return publicCircles(p, out);
            case 11:
                return uploadPhoto(p, me);
            case 14:
                out.writeInt(types.size());
                for (int i = 0; i < types.size(); i++)
                {
                    String[] t = (String[]) types.elementAt(i);
                    out.writeUTF(t[0]);
                    out.writeUTF(t[1]);
                }
                return types.size() + " vCircle types.";
            case 16:
            case 17:
                return email(type, p, me);
            case 18:
                return addBlogEntry(p, me);
            case 19:
                return blog(p, out);
            case 20:
                byte[] image = (byte[]) images.get(str(p, "imageName"));
                refuseIf(image == null, "Image not found.");
                out.writeInt(image.length);
                out.write(image);
                return "Image received.";
            case 21:
                Member m = member(str(p, "memberUsername"));
                out.writeInt(1);
                writeMember(out, m, "");
                return "Profile of " + m.username + ".";
            case 22:
                Vector mine = circlesOf(me);
                writeNames(out, mine);
                return "You are in " + mine.size() + " vCircles.";
            case 23:
                return searchCircles(p, out);
            case 24:
                return searchMembers(p, out);
            default:
                throw new Refusal("Unknown request type " + type + ".");
        }
    }

    private String create(Hashtable p, String username, String password, Member me) throws Refusal
    {
        String name = str(p, "circle").trim();
        refuseIf(name.length() == 0, "Please give the vCircle a name.");
        refuseIf(circles.get(key(name)) != null, "vCircle " + name + " already exists.");
        String adminName = str(p, "circleAdminUsername").trim();
        adminName = adminName.length() > 0 ? adminName : username;
        Member admin = (Member) members.get(adminName);
        refuseIf(admin != null && !admin.password.equals(password), BAD_LOGIN);
        if (me == null)
        {
            me = addMember(username, password);
        }
        if (members.get(adminName) == null)
        {
            addMember(adminName, password);
        }
        loadRecord(new String[] {"circle", name, adminName, str(p, "circleType"), str(p, "countryCode"),
            "" + bool(p, "isPublic"), "" + bool(p, "allowExternalMsgs"), str(p, "description"),
            "" + integer(p, "age1", 0), "" + integer(p, "age2", 0), "" + integer(p, "gender", 2),
            str(p, "town").trim(), "" + bool(p, "countryConstrain"), me.username});
        return "vCircle " + name + " created.";
    }

    private String join(Hashtable p, String username, String password, Member me) throws Refusal
    {
        Circle c = circle(str(p, "circle"));
        String code = str(p, "code").trim();
        refuseIf(!(c.isPublic && code.length() == 0) && !code.equalsIgnoreCase(inviteCode(c.name)), "Invalid vCircle code.");
        refuseIf(!admits(c, me != null ? me : new Member()), "You do not meet the constraints of this vCircle.");
        if (me == null)
        {
            addMember(username, password);
        }
        if (!c.members.contains(username))
        {
            c.members.addElement(username);
        }
        return "You have joined " + c.name + ".";
    }

    private String circleMembers(int type, Hashtable p, Member me, DataOutputStream out) throws Refusal, IOException
    {
        Circle c = circle(str(p, "circle"));
        refuseIf(type == 4 && !c.members.contains(me.username), "You are not a member of " + c.name + ".");
        refuseIf(type == 5 && !c.isPublic, c.name + " is not a public vCircle.");
        out.writeInt(c.members.size());
        for (int i = 0; i < c.members.size(); i++)
        {
            writeMember(out, (Member) members.get(c.members.elementAt(i)), c.name);
        }
        return c.members.size() + " members in " + c.name + ".";
    }

    /** 6 message to a member, 12 noticeboard post. */
    private String message(int type, Hashtable p, Member me) throws Refusal
    {
        Member to = type == 6 ? member(str(p, "toUsername")) : null;
        Circle c = circle(str(p, "circle"));
        refuseIf(!c.members.contains(me.username) && (type == 12 || !c.external), "You are not a member of " + c.name + ".");
        Message m = new Message();
        m.from = me.username;
        m.to = to == null ? "" : to.username;
        m.circle = c.name;
        m.text = str(p, "message");
        m.date = System.currentTimeMillis() / 1000;
        messages.addElement(m);
        return to != null ? "Message sent to " + to.username + "." : "Message posted on the noticeboard of " + c.name + ".";
    }

    /** 7 unread to me, 8 received, 13 sent, 15 noticeboards of my circles; newest first. */
    private String listMessages(int type, Member me, DataOutputStream out) throws IOException
    {
        Vector myCircles = circlesOf(me);
        Vector rows = new Vector();
        for (int i = messages.size() - 1; i >= 0 && (type == 7 || rows.size() < MAX_ROWS); i--)
        {
            Message m = (Message) messages.elementAt(i);
            if (type == 13 ? m.from.equals(me.username) && m.to.length() > 0
                : type == 15 ? m.to.length() == 0 && myCircles.contains(m.circle)
                : m.to.equals(me.username) && (type == 8 || !m.read))
            {
                rows.addElement(m);
            }
        }
        out.writeInt(rows.size());
        for (int i = 0; i < rows.size(); i++)
        {
            Message m = (Message) rows.elementAt(i);
            out.writeUTF(type == 13 ? m.to : m.from);
            out.writeUTF(m.circle);
            out.writeLong(m.date);
            out.writeUTF(m.text);
            if (type == 7)
            {
                m.read = true;
            }
        }
        return rows.size() + " messages.";
    }

    private String publicCircles(Hashtable p, DataOutputStream out) throws IOException
    {
        String country = str(p, "countryCode");
        String type = str(p, "groupName");
        boolean all = country.equalsIgnoreCase("all");
        Vector list = new Vector();
        for (int i = 0; i < circleOrder.size(); i++)
        {
            Circle c = (Circle) circleOrder.elementAt(i);
            if (c.isPublic && (type.length() == 0 || type.equalsIgnoreCase(c.type))
                && (all || country.equalsIgnoreCase(c.country)))
            {
                list.addElement(c);
            }
        }
        sortByMembers(list);
        if (all)
        {
            list.setSize(Math.min(list.size(), 100));
        }
        writeCircles(out, list);
        return list.size() + " vCircles found.";
    }

    private String uploadPhoto(Hashtable p, Member me) throws Refusal
    {
        int slot = integer(p, "imageType", -1);
        byte[] photo = bytes(p, "photo_bytes");
        refuseIf(slot < 0 || slot > 2, "Invalid photo slot.");
        refuseIf(photo.length == 0, "No photo received.");
        String name = me.username + "_photo" + slot;
        images.put(name, photo);
        me.photos[slot] = name;
        return "Photo uploaded.";
    }

    /** 16 e-mail to one member or typed address, 17 to every member of a circle with an address. */
    private String email(int type, Hashtable p, Member me) throws Refusal
    {
        String to = str(p, "email").trim();
        String shown = to;
        if (type == 17)
        {
            Circle c = circle(str(p, "circle"));
            refuseIf(!c.members.contains(me.username), "You are not a member of " + c.name + ".");
            StringBuffer all = new StringBuffer();
            int count = 0;
            for (int i = 0; i < c.members.size(); i++)
            {
                String address = ((Member) members.get(c.members.elementAt(i))).email.trim();
                if (address.length() > 0)
                {
                    all.append(count++ > 0 ? "," : "").append(address);
                }
            }
            refuseIf(count == 0, "Nobody in " + c.name + " has an e-mail address.");
            to = all.toString();
            shown = count + " members of " + c.name;
        }
        else if (str(p, "toUsername").trim().length() > 0)
        {
            Member member = member(str(p, "toUsername"));
            refuseIf(member.email.trim().length() == 0, member.username + " has no e-mail address.");
            to = member.email.trim();
            shown = member.username;
        }
        refuseIf(to.length() == 0, "Please give an e-mail address.");
        String from = str(p, "fromEmail").trim();
        String fileType = str(p, "file_type");
        byte[] attachment = fileType.length() == 0 ? new byte[0] : bytes(p, "photo_bytes");
        Hashtable mail = new Hashtable();
        mail.put("from", from.length() > 0 ? from : me.email);
        mail.put("to", to);
        mail.put("subject", str(p, "subject"));
        mail.put("text", str(p, "message"));
        mail.put("file_type", fileType);
        mail.put("attachment", attachment);
        outbox.addElement(mail);
        System.out.println("E-MAIL from " + mail.get("from") + " to " + to + " subject " + mail.get("subject")
            + " (" + attachment.length + " bytes attached)");
        System.out.println(mail.get("text"));
        return "E-mail sent to " + shown + ".";
    }

    private String addBlogEntry(Hashtable p, Member me)
    {
        String imageName = "";
        if (str(p, "file_type").length() > 0)
        {
            imageName = me.username + "_blog" + me.blog.size();
            images.put(imageName, bytes(p, "photo_bytes"));
        }
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        me.blog.addElement(new String[] {str(p, "title"), str(p, "text"), now, imageName});
        return "Blog entry added.";
    }

    private String blog(Hashtable p, DataOutputStream out) throws Refusal, IOException
    {
        Member m = member(str(p, "memberUsername"));
        out.writeInt(m.blog.size());
        for (int i = m.blog.size() - 1; i >= 0; i--)
        {
            String[] entry = (String[]) m.blog.elementAt(i);
            out.writeUTF(entry[0]);
            out.writeLong(Long.parseLong(entry[2]));
            out.writeUTF(entry[1]);
            out.writeUTF(entry[3]);
        }
        return m.blog.size() + " blog entries.";
    }

    private String searchCircles(Hashtable p, DataOutputStream out) throws IOException
    {
        String name = str(p, "circle").trim().toLowerCase();
        String type = str(p, "circleType");
        String town = str(p, "town").trim();
        String country = str(p, "countryCode");
        int age1 = integer(p, "age1", 0);
        int age2 = integer(p, "age2", 0);
        int gender = integer(p, "gender", 2);
        Vector list = new Vector();
        for (int i = 0; i < circleOrder.size(); i++)
        {
            Circle c = (Circle) circleOrder.elementAt(i);
            // The circle admits someone of the searched ages when the two ranges overlap.
            int low = Math.max(age1, c.age1);
            int high = Math.min(age2 > 0 ? age2 : Integer.MAX_VALUE, c.age2 > 0 ? c.age2 : Integer.MAX_VALUE);
            if (c.isPublic && c.name.toLowerCase().indexOf(name) >= 0
                && (type.length() == 0 || type.equalsIgnoreCase(c.type))
                && (country.length() == 0 || country.equalsIgnoreCase(c.country))
                && (town.length() == 0 || c.town.length() == 0 || town.equalsIgnoreCase(c.town))
                && low <= high
                && (!isGender(gender) || !isGender(c.gender) || gender == c.gender))
            {
                list.addElement(c);
            }
        }
        writeCircles(out, list);
        return list.size() + " vCircles found.";
    }

    private String searchMembers(Hashtable p, DataOutputStream out) throws IOException
    {
        String name = str(p, "searchUsername").trim().toLowerCase();
        String circle = str(p, "circle").trim();
        String type = str(p, "circleType");
        String town = str(p, "town").trim();
        String country = str(p, "countryCode");
        int age1 = integer(p, "age1", 0);
        int age2 = integer(p, "age2", 0);
        int gender = integer(p, "gender", 2);
        Vector rows = new Vector();
        for (int i = 0; i < memberOrder.size(); i++)
        {
            Member m = (Member) memberOrder.elementAt(i);
            if (m.username.toLowerCase().indexOf(name) >= 0
                && ageFits(m, age1, age2)
                && (!isGender(gender) || gender == m.gender)
                && (town.length() == 0 || town.equalsIgnoreCase(m.town))
                && (country.length() == 0 || country.equalsIgnoreCase(m.country))
                && inCircle(m, circle, type))
            {
                rows.addElement(m);
            }
        }
        out.writeInt(rows.size());
        for (int i = 0; i < rows.size(); i++)
        {
            Member m = (Member) rows.elementAt(i);
            Vector mine = circlesOf(m);
            writeMember(out, m, mine.isEmpty() ? "" : (String) mine.elementAt(0));
        }
        return rows.size() + " members found.";
    }

    /** True when circle is "" or m belongs to it, and type is "" or m belongs to a circle of it. */
    private boolean inCircle(Member m, String circle, String type)
    {
        boolean circleOk = circle.length() == 0;
        boolean typeOk = type.length() == 0;
        for (int i = 0; i < circleOrder.size(); i++)
        {
            Circle c = (Circle) circleOrder.elementAt(i);
            if (c.members.contains(m.username))
            {
                circleOk = circleOk || circle.equalsIgnoreCase(c.name);
                typeOk = typeOk || type.equalsIgnoreCase(c.type);
            }
        }
        return circleOk && typeOk;
    }

    private static void refuseIf(boolean refused, String reason) throws Refusal
    {
        if (refused)
        {
            throw new Refusal(reason);
        }
    }

    private Member addMember(String username, String password)
    {
        Member m = new Member();
        m.username = username;
        m.password = password;
        members.put(username, m);
        memberOrder.addElement(m);
        return m;
    }

    private Member member(String username) throws Refusal
    {
        Member m = (Member) members.get(username.trim());
        refuseIf(m == null, NO_MEMBER);
        return m;
    }

    private Circle circle(String name) throws Refusal
    {
        Circle c = (Circle) circles.get(key(name));
        refuseIf(c == null, NO_CIRCLE);
        return c;
    }

    private static String key(String circleName)
    {
        return circleName.trim().toLowerCase();
    }

    /** Names of the circles m belongs to, oldest circle first. */
    private Vector circlesOf(Member m)
    {
        Vector names = new Vector();
        for (int i = 0; i < circleOrder.size(); i++)
        {
            Circle c = (Circle) circleOrder.elementAt(i);
            if (c.members.contains(m.username))
            {
                names.addElement(c.name);
            }
        }
        return names;
    }

    private static boolean isGender(int gender)
    {
        return gender == 0 || gender == 1;
    }

    private static boolean admits(Circle c, Member m)
    {
        return ageFits(m, c.age1, c.age2)
            && (!isGender(c.gender) || c.gender == m.gender)
            && (c.town.length() == 0 || c.town.equalsIgnoreCase(m.town.trim()))
            && (!c.countryOnly || c.country.length() == 0 || c.country.equalsIgnoreCase(m.country));
    }

    /** Bounds of 0 are open; a member with an unknown birth date fails any set bound. */
    private static boolean ageFits(Member m, int age1, int age2)
    {
        int age = age(m.birth);
        return (age1 <= 0 || (m.birth != 0 && age >= age1)) && (age2 <= 0 || (m.birth != 0 && age <= age2));
    }

    private static int age(long birth)
    {
        if (birth == 0)
        {
            return 0;
        }
        Calendar now = Calendar.getInstance(UTC);
        Calendar born = Calendar.getInstance(UTC);
        born.setTime(new Date(birth * 1000));
        int years = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        int nowDay = now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH);
        int bornDay = born.get(Calendar.MONTH) * 100 + born.get(Calendar.DAY_OF_MONTH);
        return nowDay < bornDay ? years - 1 : years;
    }

    /** Most members first; circles with as many members keep their order. */
    private static void sortByMembers(Vector list)
    {
        for (int i = 1; i < list.size(); i++)
        {
            Circle c = (Circle) list.elementAt(i);
            int j = i;
            while (j > 0 && ((Circle) list.elementAt(j - 1)).members.size() < c.members.size())
            {
                list.setElementAt(list.elementAt(j - 1), j);
                j--;
            }
            list.setElementAt(c, j);
        }
    }

    private void writeMember(DataOutputStream out, Member m, String circle) throws IOException
    {
        out.writeUTF(m.username);
        out.writeInt(age(m.birth));
        out.writeByte(m.gender);
        out.writeUTF(circle);
        out.writeUTF(m.town);
        out.writeUTF(m.country);
        out.writeInt(m.weight);
        out.writeUTF(m.height);
        out.writeUTF(m.hidden ? "" : m.email);
        out.writeUTF(m.hidden ? "" : m.mobile);
        out.writeBoolean(m.hidden);
        out.writeBoolean(m.photos[0].length() > 0 || m.photos[1].length() > 0);
        out.writeBoolean(!m.blog.isEmpty());
        for (int i = 0; i < 3; i++)
        {
            out.writeUTF(m.photos[i]);
        }
    }

    private static void writeCircles(DataOutputStream out, Vector list) throws IOException
    {
        out.writeInt(list.size());
        for (int i = 0; i < list.size(); i++)
        {
            Circle c = (Circle) list.elementAt(i);
            out.writeUTF(c.name);
            out.writeInt(c.members.size());
            out.writeUTF(c.country);
            out.writeUTF(c.description);
        }
    }

    private static void writeNames(DataOutputStream out, Vector names) throws IOException
    {
        out.writeInt(names.size());
        for (int i = 0; i < names.size(); i++)
        {
            out.writeUTF((String) names.elementAt(i));
        }
    }

    private static String str(Hashtable p, String key)
    {
        Object value = p.get(key);
        return value == null || value instanceof byte[] ? "" : value.toString();
    }

    private static int integer(Hashtable p, String key, int missing)
    {
        Object value = p.get(key);
        return value instanceof Number ? ((Number) value).intValue() : missing;
    }

    private static boolean bool(Hashtable p, String key)
    {
        Object value = p.get(key);
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : "true".equals(value);
    }

    private static byte[] bytes(Hashtable p, String key)
    {
        Object value = p.get(key);
        return value instanceof byte[] ? (byte[]) value : new byte[0];
    }
}
