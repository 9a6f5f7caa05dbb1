package game.playw.planet51;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import game.GameWorld;
import game.SoundPlayer;

public class Mid extends MIDlet implements Runnable {
    public static Mid instance;
    public static GameWorld canvas;
    public static Thread thread;
    public static Display display;
    public static String version;
    public static boolean gamePaused;
    public static String subscriberId = "";
    public static String savedString1 = "";
    public static String savedString2 = "";
    public static String sourceCountry = "";
    public static String sourceId = "";
    public static long lastTime = 0;
    public static String rapsCode = "";
    public static String operation;
    public static String serviceId = "";
    public static String mgInfoUrl = "";
    public static String optExtendedData = "";
    public static String gmgMode = "";
    public static String gmgUrl = "";
    public static String pwCu;
    public static String pgServer;
    public static String pgUrl;
    public static boolean scoresMenuEnabled = true;
    public static boolean gmgEnabled = true;
    public static boolean serviceFlag2 = false;
    public static short[] indices = {0, 1, 2, 3, 4};
    public static final String[] languageKeys = {"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
    public static final String[] languageNames = {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"};
    public static String[] languageCodes = {"en", "fr", "de", "it", "es"};
    public static int languageIndex = -1;
    // XTEA key (placeholder)
    public static int[] teaKey = {0, 0, 0, 0};

    public void startApp() {
        if (instance == null) {
            display = Display.getDisplay(this);
            canvas = new GameWorld();
            GameWorld.initialized = false;
            display.setCurrent(canvas);
            canvas.repaint();
            canvas = null;
            instance = this;
            display = Display.getDisplay(this);
            thread = new Thread(this);
            thread.start();
        }
        if (canvas != null) {
            canvas.hideNotify();
            canvas.showNotify();
            display.setCurrent(canvas);
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        try {
            SoundPlayer.getInstance().stop();
            if (canvas != null) {
                GameWorld.shutdown();
                canvas = null;
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void exit() {
        try {
            destroyApp(true);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        instance = null;
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void run() {
        try {
            readAppProperties();
            if (canvas == null) {
                canvas = new GameWorld();
                display.setCurrent(canvas);
            }
            if (canvas != null) {
                canvas.mainLoop();
            }
            exit();
        } catch (Exception ex) {
            ex.printStackTrace();
            exit();
        }
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.write(encodeString(subscriberId));
            dos.write(encodeString(savedString1));
            dos.write(encodeString(savedString2));
            dos.writeLong(lastTime);
            dos.writeInt(languageIndex);
            writeRecordStream("ud_otr", baos);
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadSettings() {
        try {
            DataInputStream dis = openRecordStream("ud_otr");
            subscriberId = readString(dis);
            savedString1 = readString(dis);
            savedString2 = readString(dis);
            lastTime = dis.readLong();
            languageIndex = dis.readInt();
        } catch (Exception e) {
            subscriberId = "";
            savedString1 = "";
            savedString2 = "";
            lastTime = System.currentTimeMillis();
            languageIndex = -1;
            saveSettings();
        }
    }

    public final void readAppProperties() {
        System.out.println("Check Services");
        loadSettings();
        version = getAppProperty("MIDlet-Version");
        pwCu = getAppProperty("pw_cu");
        if (pwCu == null) {
            pwCu = "NONE";
        }
        gmgMode = getAppProperty("GMG-Mode");
        if (gmgMode == null) {
            gmgMode = "";
        }
        gmgUrl = getAppProperty("GMG-URL");
        if (gmgUrl == null) {
            gmgUrl = "";
        }
        gmgEnabled = (gmgMode.equals("on") || gmgMode.equals("ON")) && !gmgUrl.equals("");
        subscriberId = getAppProperty("zedid");
        if (subscriberId == null) {
            subscriberId = "";
        }
        serviceId = getAppProperty("serviceid");
        if (serviceId == null) {
            serviceId = "2";
        }
        pgServer = getAppProperty("pg_server");
        getAppProperty("pg2_server");
        getAppProperty("pg2_port");
        String serviceFlags = getAppProperty("sflags");
        System.out.println("serviceFlags: " + serviceFlags);
        sourceId = getAppProperty("sourceid");
        if (sourceId == null) {
            sourceId = "";
        }
        sourceCountry = getAppProperty("sourcecountry");
        if (sourceCountry == null) {
            sourceCountry = "";
        }
        rapsCode = getAppProperty("rapscode");
        if (rapsCode == null) {
            rapsCode = "";
        }
        optExtendedData = getAppProperty("optextendeddata");
        if (optExtendedData == null) {
            optExtendedData = "";
        }
        mgInfoUrl = getAppProperty("mginfourl");
        if (mgInfoUrl == null) {
            mgInfoUrl = "WWW.PUBLISHER.EXAMPLE";
        }
        operation = getAppProperty("zggwoperation");
        if (operation == null) {
            operation = "5";
        }
        if (serviceFlags != null && serviceFlags.length() >= 3) {
            scoresMenuEnabled = serviceFlags.charAt(0) == '1';
            serviceFlag2 = serviceFlags.charAt(2) == '1';
        }

        buildServerUrl(0);

        if (gmgEnabled) {
            pgUrl = gmgUrl;
            mgInfoUrl = gmgUrl;
        } else {
            String serverUrl = buildServerUrl(1);
            pgUrl = buildUrl(serverUrl);
        }
        filterMenuItems();
        if (languageIndex == -1 && resolveLanguageIndex() != -1) {
            saveSettings();
        }
    }

    // Appends the '&'-separated service parameters; the id after its 3-char prefix is sent encrypted as hex
    public static String buildUrl(String baseUrl) {
        StringBuffer params = new StringBuffer();
        params.append(operation);
        params.append('&');
        params.append(145);
        params.append('&');
        if (subscriberId != null && !subscriberId.equals("")) {
            params.append(subscriberId.substring(0, 3));
            params.append(toHex(encrypt(fromHex(subscriberId.substring(3))), false));
        }
        params.append('&');
        if (rapsCode != null) {
            params.append(rapsCode);
        }
        params.append('&');
        if (sourceId != null) {
            params.append(sourceId);
        }
        params.append('&');
        if (sourceCountry != null) {
            params.append(sourceCountry);
        }
        params.append('&');
        params.append(serviceId);
        params.append('&');
        if (optExtendedData != null) {
            params.append(optExtendedData);
        }
        String fullUrl = baseUrl + "?" + params.toString();
        System.out.println(fullUrl);
        return fullUrl;
    }

    // Drops entry 14 from the main menu when GMG is disabled
    public static void filterMenuItems() {
        int count = GameWorld.menuItems[0].length;
        if (!gmgEnabled) {
            count--;
        }
        short[] filtered = new short[count];
        int idx = 0;
        for (int i = 0; i < GameWorld.menuItems[0].length; i++) {
            if (!scoresMenuEnabled && GameWorld.menuItems[0][i] == 13) {
                filtered[idx++] = 13;
            } else if (!gmgEnabled && GameWorld.menuItems[0][i] == 14) {
                continue;
            } else {
                filtered[idx++] = GameWorld.menuItems[0][i];
            }
        }
        GameWorld.menuItems[0] = filtered;
    }

    public static String buildServerUrl(int urlType) {
        StringBuffer sb = new StringBuffer("http://");
        sb.append(pgServer);
        sb.append("/pg/");
        switch (urlType) {
            case 0:
                sb.append("miv3");
                break;
            case 1:
                sb.append("dg");
                break;
        }
        return sb.toString();
    }

    // Picks the language index from the id's country calling code prefix
    public static int resolveLanguageIndex() {
        if (subscriberId == null || subscriberId.equals("")) {
            return -1;
        }
        switch (Integer.parseInt(subscriberId.substring(0, 3))) {
            case 1:
            case 27:
            case 44:
            case 353:
                languageIndex = 0;
                break;
            case 33:
                languageIndex = 1;
                break;
            case 34:
                languageIndex = 4;
                break;
            case 39:
                languageIndex = 3;
                break;
            case 49:
                languageIndex = 2;
                break;
        }

        return languageIndex;
    }

    public static void writeRecordStream(String name, ByteArrayOutputStream baos) {
        writeRecord(name, baos.toByteArray());
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            byte[] encrypted = encrypt(data);
            rs.addRecord(encrypted, 0, encrypted.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static DataInputStream openRecordStream(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] data = re.nextRecord();
            byte[] decrypted = decrypt(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(decrypted);
            DataInputStream dis = new DataInputStream(bais);
            rs.closeRecordStore();
            return dis;
        } catch (Exception e) {
            return null;
        }
    }

    public static String readString(DataInputStream dis) {
        try {
            int len = dis.readByte();
            if (len <= 0) {
                return "";
            }
            byte[] buf = new byte[len];
            for (int i = 0; i < len; i++) {
                buf[i] = dis.readByte();
            }
            return new String(buf);
        } catch (Exception e) {
            return "";
        }
    }

    // Length-prefixed (one byte) UTF-8 string
    public static byte[] encodeString(String str) {
        if (str == null) {
            str = "";
        }
        byte[] raw;
        try {
            raw = str.getBytes("UTF-8");
        } catch (Exception e) {
            raw = str.getBytes();
        }
        byte[] result = new byte[raw.length + 1];
        result[0] = (byte) raw.length;
        for (int i = 0; i < raw.length; i++) {
            result[i + 1] = raw[i];
        }
        return result;
    }

    public static final byte[] encrypt(byte[] data) {
        int blocks = data.length / 8;
        int remainder = data.length % 8;
        if (remainder > 0) {
            blocks++;
        }
        byte[] padded = new byte[blocks * 8];
        byte[] encrypted = new byte[padded.length];
        System.arraycopy(data, 0, padded, 0, data.length);
        for (int i = 0; i < blocks; i++) {
            byte[] block = teaBlock(padded, i * 8, false);
            System.arraycopy(block, 0, encrypted, i * 8, 8);
        }
        return encrypted;
    }

    // XTEA on one 8-byte block (little-endian words, 32 rounds)
    public static final byte[] teaBlock(byte[] data, int offset, boolean decrypt) {
        int v0 = data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | data[offset++] << 24;
        int v1 = data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | data[offset] << 24;
        int rounds = 32;
        if (!decrypt) {
            int sum = 0;
            while (rounds-- > 0) {
                v0 += ((v1 << 4) ^ (v1 >> 5)) + v1 ^ sum + teaKey[sum & 3];
                sum -= 1640531527;
                v1 += ((v0 << 4) ^ (v0 >> 5)) + v0 ^ sum + teaKey[(sum >> 11) & 3];
            }
        } else {
            int sum = -957401312;
            while (rounds-- > 0) {
                v1 -= ((v0 << 4) ^ (v0 >> 5)) + v0 ^ sum + teaKey[(sum >> 11) & 3];
                sum += 1640531527;
                v0 -= ((v1 << 4) ^ (v1 >> 5)) + v1 ^ sum + teaKey[sum & 3];
            }
        }
        byte[] result = new byte[8];
        result[0] = (byte) v0;
        result[1] = (byte) (v0 >>> 8);
        result[2] = (byte) (v0 >>> 16);
        result[3] = (byte) (v0 >>> 24);
        result[4] = (byte) v1;
        result[5] = (byte) (v1 >>> 8);
        result[6] = (byte) (v1 >>> 16);
        result[7] = (byte) (v1 >>> 24);
        return result;
    }

    public static byte[] decrypt(byte[] data) {
        byte[] decrypted = new byte[data.length];
        for (int i = 0; i < data.length / 8; i++) {
            byte[] block = teaBlock(data, i * 8, true);
            System.arraycopy(block, 0, decrypted, i * 8, 8);
        }
        return decrypted;
    }

    public static final String toHex(byte[] bytes, boolean spaces) {
        StringBuffer result = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 255;
            if (b < 16) {
                result.append('0');
            }
            result.append(Integer.toHexString(b));
            if (spaces) {
                result.append(' ');
            }
        }
        return result.toString().toUpperCase();
    }

    public static byte[] fromHex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16);
        }
        return data;
    }

    public static char mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -16:
            case -8:
                return '\t';
            case -7:
                return '\u0001';
            case -6:
                return '\u0000';
            case -5:
                return '\u0002';
            case -4:
                return '\u0004';
            case -3:
                return '\u0003';
            case -2:
                return '\u0006';
            case -1:
                return '\u0005';
            default:
                return '\b';
        }
    }
}
