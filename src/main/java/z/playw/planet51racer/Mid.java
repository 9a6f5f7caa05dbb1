package z.playw.planet51racer;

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

import game.GameDisplay;

/**
 * Mid
 * Mobile phone interface adapter for Planet 51 Racer.
 */

public class Mid extends MIDlet implements Runnable {
    
    // Application Management System properties.    
    public static Mid midlet;
    public static String appVersion;                                // MIDlet-Version property
    private static Display display;                                 // Display interface
    private static Thread gameThread;                               // Game thread
    private static GameDisplay canvas;                              // Game canvas
    
    // Tip table: setTipFlags writes the first byte of each pair.
    public static byte[] tipTable = {
        1, 5, 1, 4, 1, 2, 1, 1,
        1, 18, 1, 10, 1, 10, 1, 22,
        1, 13, 1, 4, 1, 2, 1, 1
    };
    
    // Application Management System property-based variables.
    private static String subscriberId = "";                        // 'zedid'
    private static String savedCode = "";                           // Saved code    
    private static String savedTag = "";                            // Corresponding tag
    private static String sourceCountry = "";                       // 'source country'
    private static String sourceId = "";                            // 'source ID'
    private static String rapsCode = "";                            // 'RAPS code'
    private static String gatewayOperation;                         // 'zggwoperation'
    private static String serviceId = "";                           // 'service ID'
    public static String mgInfoUrl = "";                            // 'mginfourl'
    private static boolean gmgEnabled = false;                      // GMG mode flag
    private static String gmgMode = "";                             // GMG-Mode property
    private static String gmgUrl = "";                              // GMG-URL property
    private static String optExtendedData = "";                     // 'optextendeddata'
    private static long savedTime = 0L;                             // stored timestamp
    private static String pwCu;                                     // pw_cu property
    
    public static int[] scores = null;                              // Level scores
    private static int[] defaultScores = {                          // default level scores
        50000, 30000, 20000, 15000, 10000  
    };
    
    public static int savedLevel = 0;                               // saved level
    
    private static String pgServer;                                 // 'pg_server'
    public static String gameUrl;                                   // complete URL

    // 'sflags' parameters.
    private static boolean scoresMenuEnabled = false;                     // 0'th character
    public static boolean sendEnabled = true;
    private static boolean moreGamesEnabled = false;                     // 1'st character
    public static boolean unusedFlag;
    
    public static short[] indices = {
        0, 1, 2,
        3, 4
    };
    
    public static final String[] languageLabels = {
        "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA" 
    };
    
    public static final String[] languageNames = {
        "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL" 
    };
    
    public static String[] languageCodes = {
        "en", "fr", "de", "it", "es" 
    };
    
    public static int languageIndex = -1;
    
    // Key for the stored settings and the ID in the game URL.
    private static int[] teaKey = {
        0, 0, 0, 0
    };

    public static final int[] characterAnimations;
    public static final int[] characterShifts;
    public static final int[] minimapCenter;
    public static final int[] messageBoxX;
    public static final int[] messageBoxY;
    public static final int[] messageBoxWidth;
    public static final int[] messageBoxHeight;
    public static final int[] messageFramePositions;
    public static final byte[] carOffsets;
    public static final short[] hudPositions;
    public static final short[] iconPositionsLeft;
    public static final short[] iconPositionsRight;
    public static final int[] trafficOffsetsY;
    public static final int[] resultIconPos;
    public static final byte[] probeOffsets;

    static {
        
        characterAnimations = new int[]{5, 0, 11, 22, 14, 18};
        characterShifts = new int[]{20, 0, -20, 0, 40, 20};
        
        minimapCenter = new int[]{
            201, 33 
        };
        
        messageBoxX = new int[]{
            94, 11 
        };
        
        messageBoxY = new int[]{
            247, 111 
        };
        
        messageBoxWidth = new int[]{
            146, 218 
        };
        
        messageBoxHeight = new int[]{
            54, 100 
        };
        
        messageFramePositions = new int[]{
            69, 253, 46, (messageBoxY[1] + messageBoxHeight[1] + 9) 
        };
        
        carOffsets = new byte[]{    
            21, 0, 21, 7, 11, 12, -4, 13, -12, 12, -23, 7, -23, -7, -12, -12, 
            -4, -13, 11, -12, 21, -7, 21, 0             
        };        
        
        hudPositions = new short[]{    
            3, 15, 116, 46, 132, 38, 37, 52, 130, 2, 13, 15, 36, 9, 97, 24, 128, 47, 201, 39, 3, 50, 37, 67, 58, 50, 92, 67,
            66, 44 
        };
        
        iconPositionsLeft = new short[]{
            18, 59, 45, 59, 17, 29, 72, 59, 99, 59 
        };       
        
        iconPositionsRight = new short[]{
            125, 59, 135, 59, 17, 29, 145, 59, 155, 59 
        };
        
        trafficOffsetsY = new int[]{                                             
            31, 14, 14, 14, 14 
        };
        
        resultIconPos = new int[]{                                            
            60, 110 
        };        
        
        probeOffsets = new byte[]{                                    
            -17, -9, 17, -9, 0, -15, -17, 9, 17, 9, 0, 15, -21, 0, 21, 0, 
            0, -15, 21, 0, 17, -9, -21, 0, 0, 15, -17, 9, -17, -9, 17, 9, 
            17, -9, 17, 9, 21, 0, -17, -9, -17, 9, -21, 0, 0, -15, 0, 15, 
            17, -9, 17, 9, 21, 0, -17, -9, -17, 9, -21, 0, 0, -15, 0, 15, 
            21, 0, 0, 15, 17, 9, 0, -15, -21, 0, -17, -9, 17, -9, -17, 9, 
            17, 9, -17, 9, 0, 15, 17, -9, -17, -9, 0, -15, 21, 0, -21, 0, 
            17, 9, -17, 9, 0, 15, 17, -9, -17, -9, 0, -15, 21, 0, -21, 0, 
            0, 15, -21, 0, -17, 9, 21, 0, 0, -15, 17, -9, 17, 9, -17, -9, 
            -17, 9, -17, -9, -21, 0, 17, 9, 17, -9, 21, 0, 0, 15, 0, -15, 
            -17, 9, -17, -9, -21, 0, 17, 9, 17, -9, 21, 0, 0, 15, 0, -15, 
            -21, 0, 0, -15, -17, -9, 0, 15, 21, 0, 17, 9, -17, 9, 17, -9, 
            -17, -9, 17, -9, 0, -15, -17, 9, 17, 9, 0, 15, -21, 0, 21, 0 
        };
        
    }
    
    private static void filterMenuItems() {
        
        // Entry 14 is dropped when it is disabled.
        int length = GameDisplay.menuItems[0].length;        
        if (!moreGamesEnabled) {
            length--;
        }
        
        short[] buffer = new short[length];
        int kept = 0;
        for (int i = 0; i < GameDisplay.menuItems[0].length; i++) {
        
            // Replace entry 13 by entry 26 when the scores menu is off.
            if (scoresMenuEnabled == false && GameDisplay.menuItems[0][i] == 13) {
                GameDisplay.menuItems[0][i] = 26;
            }
            
            // Keep everything but a disabled entry 14.
            if (moreGamesEnabled == true || GameDisplay.menuItems[0][i] != 14) {
                buffer[kept] = GameDisplay.menuItems[0][i];
                kept++;
            }
            
        }
            
        GameDisplay.menuItems[0] = buffer;
        
    }
    
    private static String buildUrl(int mode) {

        StringBuffer sb = new StringBuffer("http://"); 
        sb.append(pgServer);
        sb.append("/pg/");     
        
        switch(mode) {
            
            case  0: {
            
                sb.append("miv3");
                break;
                
            }
            
            case  1: {

                sb.append("dg");  
                break;
                
            }
                            
        }

        return sb.toString();
        
    }
    
    public void startApp() {
     
        if (midlet == null) {
        
            // Initialize the display.
            display = Display.getDisplay(this);
                               
            // Show the splash screen.
            canvas = new GameDisplay();  
            GameDisplay.splashLoaded = false; 
            display.setCurrent(canvas);
            canvas.repaint();

            // Discard splash screen.
            canvas = null;
       
            // Start the game thread.
            midlet = this;
            display = Display.getDisplay(this);
            gameThread = new Thread(midlet);
            gameThread.start();
            
        }
                    
        if (canvas != null)
    
            // Refresh display.
            display.setCurrent(canvas);
                    
    }
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        
        // Free the canvas.
        if (canvas == null) return;
        canvas.dispose();
        canvas.stop();      
        canvas.release();        
        canvas = null;
        
    }
    
    public void pauseApp() {
        
        if (canvas != null) {     
            canvas.hideNotify();        
        }

    }
    
    public void run() {        
        
        // Load saved settings.
        loadSettings();
        
        // Read application properties.             
        appVersion = getAppProperty("MIDlet-Version");       
        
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
        
        if (gmgMode.equals("on") || gmgMode.equals("ON")) {         
            if (!gmgUrl.equals("")) {
                 gmgEnabled = true;
            } else {
                gmgEnabled = false;
            }
        } else {
                gmgEnabled = false;
        }
           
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
        
        String sflags = getAppProperty("sflags");
        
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
        
            // Default info address.
            mgInfoUrl = "WWW.PORTAL.EXAMPLE";
                
        }
        
        gatewayOperation = getAppProperty("zggwoperation");
        if (gatewayOperation == null) {
            gatewayOperation = "5";    
        } 
        
        // Interpret 'sflags' parameters.
        if (sflags != null && sflags.length() >= 3) {
        
            scoresMenuEnabled = sflags.charAt(0) == '1';
            
            moreGamesEnabled = sflags.charAt(1) == '1';
            
            // Do nothing with the 3rd character.
            sflags.charAt(2);
        
        }

        // Without a server, the online options are off.
        if (pgServer == null) {
            scoresMenuEnabled = false;
            sendEnabled = false;
        }
        
        // GMG mode turns them on.
        if (gmgEnabled) {        
            sendEnabled = true;
            moreGamesEnabled = true;  
        }
        
        // Build page URL.
        buildUrl(0);      
        
        // GMG mode?
        if (gmgEnabled) {        
        
            // GMG connection URL overrules.
            gameUrl = gmgUrl;     
            mgInfoUrl = gmgUrl;
            
        } else {
            
            // Build game URL.
            String url = buildUrl(1);
            StringBuffer sb = new StringBuffer();
            sb.append(gatewayOperation);
            sb.append('&');
            sb.append(169);
            sb.append('&');
            
            if (subscriberId != null && !subscriberId.equals("")) {
                sb.append(subscriberId.substring(0, 3));
                sb.append(bytesToHex(encryptBytes(hexToBytes(subscriberId.substring(3))), false));
            }
            
            sb.append('&');
            
            if (rapsCode != null) {
                sb.append(rapsCode);
            }
            
            sb.append('&');
            
            if (sourceId != null) {
                sb.append(sourceId);
            }
            
            sb.append('&');
            
            if (sourceCountry != null) {
                sb.append(sourceCountry);
            }
            
            sb.append('&');
            sb.append(serviceId);
            sb.append('&');
            
            if (optExtendedData != null) {
                sb.append(optExtendedData);
            }
            
            url = url + "?" + sb.toString();
            gameUrl = url;
            
            // Debug.
            System.out.println(gameUrl);
        
        }
            
        // Filter the main menu.
        filterMenuItems();
        
        // Pick the language from the country code of the ID.
        if (languageIndex == -1) {
        
            switch (subscriberId != null && !subscriberId.equals("") ? Integer.parseInt(subscriberId.substring(0, 3)) : -1) {
                
                case   1:                
                case  27:                
                case  44:        
                case 353:
    
                    // English.
                    languageIndex = 0;
                    break;
    
                case  33:
                
                    // French.
                    languageIndex = 1;
                    break;
                    
                case  34:
                
                    // Spanish.
                    languageIndex = 4;
                    break;
               
                case  39:
                
                    // Italian.
                    languageIndex = 3;
                    break;
    
                case  49:
                
                    // German.
                    languageIndex = 2;
                    break;
            
            }
        
            if (languageIndex != -1) {
                saveSettings();
            }
            
        }
            
        // Create the game canvas if needed.
        if (canvas == null) {
        
            canvas = new GameDisplay();
            display.setCurrent(canvas);

        }
                    
        // Run the game until it exits.
        canvas.runLoop();        
        
        // Exit MIDlet.
        try {
            destroyApp(true); 
            notifyDestroyed();
        } catch (MIDletStateChangeException e) { 
            e.printStackTrace();
        }
        
        midlet = null;

    }
    
    public static void saveSettings() {
    
        try {
        
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            // Subscriber ID.
            dos.write(encodeString(subscriberId));
            
            // Saved code and tag.
            dos.write(encodeString(savedCode));
            dos.write(encodeString(savedTag));
                
            // Settings. 

            dos.writeLong(savedTime);
            
            dos.writeInt(languageIndex);
            
            for (int i = 0; i < 5; i++) {
                dos.writeInt(scores[i]);
            }
            
            dos.writeInt(savedLevel);
           
            // Write data to the record store.
            writeRecord("ud", baos);
            
            dos.close();
            baos.close();
            
        } catch (Exception e) {
            e.printStackTrace();
        }            
            
    }
    
    private static void loadSettings() {
        
        scores = new int[5];

        try {
        
            // Load data from persistent store.
            DataInputStream dis  = openRecord("ud");
            subscriberId = readString(dis);
            savedCode = readString(dis);
            savedTag = readString(dis);
            savedTime = dis.readLong();
            
            languageIndex = dis.readInt();
            
            for (int i = 0; i < 5; i++) {
                scores[i] = dis.readInt();
            }
            
            savedLevel = dis.readInt();
                
        } catch (Exception e) {
                    
            // Defaults.
            subscriberId = "";
            savedCode = "";
            savedTag = "";
            savedTime = System.currentTimeMillis();
            languageIndex = -1;
            
            for (int i = 0; i < 5; i++) {
                scores[i] = defaultScores[i];
            }
            
            savedLevel = 0;
            saveSettings();
            
        }
        
    }
    
    private static byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = (byte) Integer.parseInt(str.substring(i << 1, (i << 1) + 2), 16);
        }
        return bytes;
    }
    
    public static void writeRecord(String name, ByteArrayOutputStream baos) {
        
        // Unencrypted data.
        byte[] data = baos.toByteArray();
            
        try {
            
            // Replace all records.
            RecordStore settingStore = RecordStore.openRecordStore(name, true);         
            RecordEnumeration re = settingStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                settingStore.deleteRecord(re.nextRecordId());        
            }
            
            byte[] encryptedData = encryptBytes(data);
            settingStore.addRecord(encryptedData, 0, encryptedData.length);
               
            settingStore.closeRecordStore();
            
        } catch (Exception e) {
            e.printStackTrace(); 
        }
            
        try {
            baos.close();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }

    }
    
    public static DataInputStream openRecord(String name) {       
        
        try {
        
            RecordStore settingStore = RecordStore.openRecordStore(name, false);    
            RecordEnumeration re = settingStore.enumerateRecords(null, null, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(decryptBytes(re.nextRecord()));    
            DataInputStream stream = new DataInputStream(bais);

            settingStore.closeRecordStore();
            return stream;
            
        } catch (Exception e) {
            return null;
        }

    }
    
    private static String readString(DataInputStream dis) {
    
        try {
        
            // Length-prefixed string.
            byte length = dis.readByte();
            if (length <= 0) {
                return "";
            }
            
            byte[] data = new byte[length];
            
            for (int i = 0; i < length; i++) {
                data[i] = dis.readByte();
            }
            
            return new String(data); 
        
        } catch (Exception e) {
            return "";
        }
        
    }
    
    private static byte[] encodeString(String data) {
    
        if (data == null) {
            data = "";
        }
        
        byte[] encStr;
        try {
            encStr = data.getBytes("UTF-8");
        } catch (Exception e) {
            encStr = data.getBytes();
        }
        
        // Prefix with the length byte.
        byte[] bytes = new byte[encStr.length + 1];
        bytes[0] = (byte) encStr.length;
        for (int i = 0; i < encStr.length; i++) {
            bytes[i + 1] = encStr[i];
        }
        
        return bytes;
        
    }
    
    private static byte[] encryptBytes(byte[] data) {
        int blocks = data.length / 8;
        int extra = data.length % 8;
        if (extra > 0) {
            ++blocks;
        }
        byte[] source = new byte[blocks << 3];
        byte[] result = new byte[source.length];
        System.arraycopy(data, 0, source, 0, data.length);
        for (int i = 0; i < blocks; ++i) {
            System.arraycopy(teaBlock(source, i << 3, false), 0, result, i << 3, 8);
        }
        return result;
    }

    private static byte[] teaBlock(byte[] input, int offset, boolean decrypt) {
        int i = input[offset++] & 0xFF | (input[offset++] & 0xFF) << 8 | (input[offset++] & 0xFF) << 16 | input[offset++] << 24;
        int j = input[offset++] & 0xFF | (input[offset++] & 0xFF) << 8 | (input[offset++] & 0xFF) << 16 | input[offset] << 24;
        int k = 32;
        if (!decrypt) {
            int sum = 0;
            while (k-- > 0) {
                i += (j << 4 ^ j >> 5) + j ^ sum + teaKey[sum & 3];
                sum -= 1640531527;
                j += (i << 4 ^ i >> 5) + i ^ sum + teaKey[sum >> 11 & 3];
            }
        } else {
            int sum = -957401312;
            while (k-- > 0) {
                j -= (i << 4 ^ i >> 5) + i ^ sum + teaKey[sum >> 11 & 3];
                sum += 1640531527;
                i -= (j << 4 ^ j >> 5) + j ^ sum + teaKey[sum & 3];
            }
        }

        byte[] res = new byte[8];
        res[0] = (byte) i;
        res[1] = (byte) (i >>> 8);
        res[2] = (byte) (i >>> 16);
        res[3] = (byte) (i >> 24);
        res[4] = (byte) j;
        res[5] = (byte) (j >>> 8);
        res[6] = (byte) (j >>> 16);
        res[7] = (byte) (j >> 24);

        return res;

    }

    private static byte[] decryptBytes(byte[] encryptedBytes) {
        byte[] buffer = new byte[encryptedBytes.length];
        int k = encryptedBytes.length / 8;
        for (int i = 0; i < k; ++i) {
            System.arraycopy(teaBlock(encryptedBytes, i << 3, true), 0, buffer, i << 3, 8);
        }

        return buffer;
    }

    private static String bytesToHex(byte[] bytes, boolean addNewLines) {
        StringBuffer str = new StringBuffer(bytes.length << 1);
        for (int i = 0; i < bytes.length; ++i) {
            int value = bytes[i] & 0xFF;
            if (value < 16) {
                str.append('0');
            }
            str.append(Integer.toHexString(value));
        }

        return str.toString().toUpperCase();
    }
    
    public static char keyToAction(int keyCode) {
        
        // Map device key codes to game actions.
        switch (keyCode) {
        
            case  -6: return  '\0';              // 0
            case  -7: return  '\u0001';          // 1
            case  -5: return  '\u0002';          // 2
            case  -3: return  '\u0003';          // 3
            case  -4: return  '\u0004';          // 4
            case  -1: return  '\u0005';          // 5
            case  -2: return  '\u0006';          // 6
        
            case -16:
                return  '\t';         
            case  -8: {
                return '\t';         
            }
            
        }
        
        return '\b';
        
    }
    
}
