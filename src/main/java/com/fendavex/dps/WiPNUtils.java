/*
 * Subscribes and unsubscribes a device DID for push notifications by exchanging encrypted text
 * commands with relay servers through the NDT library, keeping per-device state in the
 * "DPS_SERVICE" SharedPreferences. The static Subscribe and UnSubscribe entry points check the
 * stored state, record the new state, and start a worker thread. Under the shared lock, each
 * worker initializes the library, checks the network, and builds a fresh instance whose init picks
 * keys and query servers by DID prefix. Query then asks a query server for the subscription
 * servers and the server time, which Split_String parses. subscribe or unSubscribe then sends the
 * command to one of those servers. The static fields _init, gAPP_Name, FCM_APP_Name,
 * UTCTServerTime and UTCTLocalTime are shared by every instance and thread.
 */
package com.fendavex.dps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dps.ppcs_api.DPS_API;
import com.fendavex.utils.LogUtil;
import com.ndt.ppcs_api.NDT_API;
import com.ndt.ppcs_api.st_NDT_NetInfo;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WiPNUtils{
    private static final String  TAG = "DPS";
    /**
     * Both worker threads hold this lock for their whole run, so only one Init, network check and
     * query/subscribe exchange runs at a time.
     */
    static Lock lock = new ReentrantLock() ;

    /**
     * Query server DIDs for one prefix group; Query starts at a random entry and tries each in
     * turn until one replies.
     */
    private final String[] QueryDID_1 =
    {
        "PPCS-014143-SBKHR",
        "PPCS-014144-RVDKK",
    };
    /**
     * The init string and key of each group are passed with every send to NDT_PPCS_SendToByServer
     * once init selects that group.
     */
    private static final String AES128Key_1		= "0123456789ABCDEF";
    private static final String InitString_1		="EBGAEIBIKHJJGFJKEOGCFAEPHPMAHONDGJFPBKCPAJJMLFKBDBAGCJPBGOLKIKLKAJMJKFDOOFMOBECEJIMM";

    private final String[] QueryDID_2 =
            {
                    "JASCH-000100-ZUFGW",
                    "JASCH-000101-NXGGX",
                    "JASCH-000102-XUTNW",
                    "JASCH-000103-MZPBB",
                    "JASCH-000104-TPWYZ",
            };
    private static final String AES128Key_2		= "0123456789ABCDEF";
    private static final String InitString_2	="EFGHFDBPKPILGIJBECHIFGEJHMNGDBNKCEEMBPHDACMALBOEDEEADCKJGNOINILJFAMJKHGOOEIKAOCCMLMKMIABJAOAEECIENCBHOFMMFKGFNGB";

    private final String[] QueryDID_3 =
            {
                    "BWLED-000008-UZZJY","BWLED-000009-NDBCB","BWLED-000015-HYUGF",
                    "BWLED-000016-WWXRD","BWLED-000022-NCBSM","BWLED-000023-PKRJL",
                    "BWLED-000029-EHYUY","BWLED-000030-ZKNHZ","BWLED-000036-NKKCJ",
                    "BWLED-000037-JZZFH"
            };
    private static final String AES128Key_3		= "0123456789ABCDEF";
    private static final String InitString_3	="BDGCBFBNKEIADAJLBDGLBGFGDGMHCMMHCGFAAAGIAPNNONLEHJBACGLBHKPHJPKPAHJBLGHAPOIBBLHNIOIPJKFDMDOMFBDKEEGIDBFCMFOFBAGBBGBOKFIBDBJKBCGKBHFHDHMGCNMGCHFBABGJAONMOMLFHIBBCH";
    private final String[] QueryDID_4 =
            {
                    "LONG-000003-HSYRH","LONG-000004-ZMYKS","LONG-000005-FZWTD","LONG-000006-HEHDJ"
            };
    private static final String AES128Key_4		= "0123456789ABCDEF";
    private static final String InitString_4	="EBGDEKBKKHJLGHJBEMHGFLEAHENOHPNCHCFLBDCEACJDLLKPDPAJCCPKGFLHIHLEAGNMKNDDPPNJBNDD";

    private static String APP_Name_1 = "DPS_JASCH";
    private static String APP_Name_2 = "DPS_JASCH";
    private static String APP_Name_3 = "BW_Pix";
    private static String APP_Name_4 = "wobell";
    /**
     * Static and overwritten by every init(), so it holds the app name of the last DID's group;
     * workers read it only when no app name was given.
     */
    private static String gAPP_Name = APP_Name_1;

    private static String FCM_APP_Name_1 = "idoorphone";
    private static String FCM_APP_Name_2 = "EasyRing";
    private static String FCM_APP_Name_3 = "idoorphone";
    private static String FCM_APP_Name_4 = "wobell";
    private static String FCM_APP_Name = FCM_APP_Name_1;

    /**
     * Read from the "wipn.key" system property with a fallback default; the other three EncDecKey
     * fields copy this value at class load, so all groups encrypt commands with the same key.
     */
    public static String EncDecKey_1 = System.getProperty("wipn.key", "<ENC_DEC_KEY_16>"); // placeholder: no real key here
    private static String EncDecKey_2 = EncDecKey_1;
    private static String EncDecKey_3 = EncDecKey_1;
    private static String EncDecKey_4 = EncDecKey_1;
    private String gEncDecKey = EncDecKey_1;

    /**
     * Server time parsed from the UTCT value of the last query reply; subscribe adds the seconds
     * elapsed since that reply to it. It stays 0 until a reply parses in this process.
     */
    public static long UTCTServerTime=0;
    /**
     * Seconds since boot, taken from the elapsed-time clock when UTCTServerTime was parsed.
     */
    public static long UTCTLocalTime=0;
    /**
     * Wall-clock milliseconds of this instance's last successful receive in SendAndRead; subscribe
     * and unSubscribe measure elapsed time from it.
     */
    private long gRecvTime    = 0;

    private String InitString = InitString_1;
    private String AES128Key = AES128Key_1;
    /**
     * Chosen by init from the DID prefix.
     */
    private String[] QueryDID = null;
    /**
     * Filled by Split_String; subscribe and unSubscribe stop early while SubDID is null or SubNum
     * is 0.
     */
    private String[] SubDID = null;
    private int SubNum =0;

    private String DPS_token=null;
    private String DeviceToken="";
    private int count=0;
    /**
     * Passed unchanged as the mode argument of every NDT_PPCS_SendToByServer call.
     */
    private int mode = 1;

    /**
     * init copies the chosen group's server and key into preferences for getDPSServer and
     * getDPSAES128Key; only the last group overrides the first group's values.
     */
    private static final String DPS_Server_1     = "203.0.113.10";
    private static final String DPS_Server_2     = "203.0.113.10";
    private static final String DPS_Server_3     = "203.0.113.10";
    private static final String DPS_Server_4     = "203.0.113.20";

    private static final String DPS_AES128Key_1 = "<DPS_AES128_KEY_A>";
    private static final String DPS_AES128Key_2 = "<DPS_AES128_KEY_A>";
    private static final String DPS_AES128Key_3 = "<DPS_AES128_KEY_A>";
    private static final String DPS_AES128Key_4 = "<DPS_AES128_KEY_B>";


    /**
     * Encrypts outgoing commands and decrypts replies with gEncDecKey.
     */
    private WiPN_StringEncDec iPNStringEncDec = new WiPN_StringEncDec();

    private Context _context =null;
    public static void writeLog(boolean writeLog) {
    }

    /**
     * Sets _init to 1 only when initialization returns a non-negative code, so a failed attempt is
     * tried again on the next call. It always uses the second group's init string and key,
     * whatever the DID. It has no locking of its own; the workers call it while holding lock.
     */
    public static void Init()
    {
        if(_init==1)return;

        int ret = NDT_API.NDT_PPCS_Initialize(InitString_2, 0, null, AES128Key_2);
        if (ret < 0)
            Log.i(TAG,"NDT_PPCS_Initialize fail:" + ret);
        else {
            Log.i(TAG,"NDT_PPCS_Initialize success:" + InitString_2);
            int[] version = new int[1];
            LogUtil.i(TAG,"NDT_PPCS_Version:"+NDT_API.NDT_PPCS_GetAPIVersion(version)+" i:"+version[0]);

            _init=1;
        }
    }
    private static int _init=0;

    /**
     * Clearing _init makes the next Init call initialize the library again.
     */
    public static void Deinit()
    {
        Log.i(TAG,"NDT_PPCS_DeInitialize...");
        NDT_API.NDT_PPCS_DeInitialize();
        _init=0;
    }

    /**
     * Each prefix test runs on its own, and a later match overwrites an earlier one. A DID that
     * matches no prefix keeps the field defaults, which are the first group's init string and key.
     * The static name fields keep whatever an earlier init set.
     */
    private void  init(Context context,String did){
        Init();
        _context=context;
        if(did.startsWith("PPCS-"))
        {
            InitString = InitString_1;
            AES128Key = AES128Key_1;
            QueryDID = QueryDID_1;
            gEncDecKey = EncDecKey_1;
            gAPP_Name = APP_Name_1;
            FCM_APP_Name = FCM_APP_Name_1;
        }

        if(did.startsWith("JASCH-"))
        {
            InitString = InitString_2;
            AES128Key = AES128Key_2;
            QueryDID = QueryDID_2;
            gEncDecKey = EncDecKey_2;
            gAPP_Name = APP_Name_2;
            FCM_APP_Name = FCM_APP_Name_2;
        }

        if(did.startsWith("BWLED-"))
        {
            InitString = InitString_3;
            AES128Key = AES128Key_3;
            QueryDID = QueryDID_3;
            gEncDecKey = EncDecKey_3;
            gAPP_Name = APP_Name_3;
            FCM_APP_Name = FCM_APP_Name_3;
        }

        // These default to the first group, and only the last prefix branch replaces them.
        String DPS_Server        = DPS_Server_1;
        String DPS_AES128Key     = DPS_AES128Key_1;

        if(did.startsWith("LONG-"))
        {
            InitString = InitString_4;
            AES128Key = AES128Key_4;
            QueryDID = QueryDID_4;
            gEncDecKey = EncDecKey_4;
            gAPP_Name = APP_Name_4;
            FCM_APP_Name = FCM_APP_Name_4;
            DPS_Server        = DPS_Server_4;
            DPS_AES128Key     = DPS_AES128Key_4;
        }
        byte[] strSrvList = new byte[48];
        Arrays.fill(strSrvList, (byte) 0);

        // Reads the stored token without creating one, so it can be empty here.
        DPS_token=getToken(context, false);

        // commit writes synchronously, so the stored server and key are readable as soon as init
        // returns.
        SharedPreferences sp = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("DPS_SERVER", DPS_Server);
        editor.putString("DPS_AES128Key", DPS_AES128Key);
        editor.commit();
    }

    /**
     * Encrypts cmd, sends it through the server to the DID, then waits for one reply. It returns
     * the decrypted text up to and including its last '&', or "" when nothing usable arrives. The
     * handle is closed in every case.
     */
    private String SendAndRead(String did,String cmd)
    {
        LogUtil.i(TAG,"Send Command,did:"+did);

        // The buffer holds twice the command length plus 3 bytes; for "DID=X&" (6 chars) that is
        // 15 bytes.
        byte[] sendCommand = new byte[cmd.length() * 2 + 3];
        Arrays.fill(sendCommand, (byte) 0);
        iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(), cmd.getBytes(), sendCommand, sendCommand.length);


        LogUtil.i(TAG,"NDT_PPCS_SendToByServer... " + InitString+" mode:"+mode);
        int nUID = NDT_API.NDT_PPCS_SendToByServer(did, sendCommand, sendCommand.length, mode, InitString, AES128Key);
        LogUtil.i(TAG,"NDT_PPCS_SendToByServer:" + nUID + " " + InitString+" mode:"+mode+" len:"+sendCommand.length);
        if (nUID < 0) {
            LogUtil.i(TAG,"NDT_PPCS_SendToByServer:" + nUID + " " + InitString);
            Log.i(TAG,"did:" + did);
        }

        byte[] recvEncrypted = new byte[1280];
        byte[] recvbuf = new byte[recvEncrypted.length];
        int[] SizeBuffer = new int[1];
        Arrays.fill(recvbuf, (byte) 0);
        Arrays.fill(recvEncrypted, (byte) 0);

        String comd_respond;
        SizeBuffer[0] = recvEncrypted.length;
        int nRet=0;
        // Codes -27, -29 and -3 retry the receive, each attempt waiting up to 30000 ms; the third
        // such code gives up, so a run of three -3 returns "" after up to about 90 s. Code -36
        // gives up at once, and any other failure gives up and resets count.
        while (true) {
            nRet = NDT_API.NDT_PPCS_RecvFrom(nUID, recvEncrypted, SizeBuffer, 30000);
            LogUtil.i(TAG, "NDT_PPCS_RecvFrom:" + nRet);
            if (nRet == 0) {
                Log.i(TAG,"NDT_PPCS_RecvFrom Size1:" + SizeBuffer[0]);
                gRecvTime=System.currentTimeMillis();
                iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), recvEncrypted, recvbuf, recvbuf.length);
                String decoded = new String(recvbuf);
                // Cuts off the padding after the reply. With no '&' at all, lastIndexOf gives -1,
                // so endIndex is 0 and the result is "", which callers treat as no reply.
                int endIndex = decoded.lastIndexOf("&") + 1;
                comd_respond = decoded.substring(0, endIndex);
                Log.i(TAG,"NDT_PPCS_RecvFrom :" + comd_respond);
                count = 0;
                break;
            } else if (-27 == nRet || -29 == nRet || -3 == nRet) {
                // retry on these errors, giving up after the third one
                count++;
                if (count == 3) {
                    System.out.println("Query Fail! ret = " + nRet);
                    count = 0;
                    comd_respond = "";
                    break;
                }
                continue;
            } else if (-36 == nRet) {
                comd_respond = "";
                break;
            } else {
                count = 0;
                System.out.println("Query Fail! ret = " + nRet);
                comd_respond = "";
                break;
            }
        }

        NDT_API.NDT_PPCS_CloseHandle(nUID);
        return comd_respond;

    }


    /**
     * Expects a reply shaped like "Subs=<n>,<did>,...&UTCT=0x<hex>&". For "Subs=2,A,B&UTCT=0x1F&"
     * it sets SubDID to [A,B], SubNum to 2 and UTCTServerTime to 31. Each format check returns
     * early, and fields set before that point keep their new values.
     */
    public void Split_String(String comd_respond)
    {

        int Substringindex = comd_respond.indexOf("Subs=");
        if (Substringindex < 0) {
            Log.i(TAG,"Subs not found in respond");
            return;
        }
        String SubscribeServerString = comd_respond.substring(Substringindex);
        System.out.println("SubscribeServerString = " + SubscribeServerString);

        // Both indexes are taken within the substring that starts at "Subs=", so the first '=' is
        // the one after "Subs" and the first ',' ends the count.
        int indexDot1 = SubscribeServerString.indexOf("=");
        int indexDot2 = SubscribeServerString.indexOf(",");
        if (indexDot2 <= indexDot1) {
            Log.i(TAG,"Subs format error");
            return;
        }
        String subNumString = SubscribeServerString.substring(indexDot1 + 1, indexDot2);

        int subNum;
        try {
            subNum = Integer.parseInt(subNumString.trim());
            System.out.println("SubNum = " + subNum);
        } catch (NumberFormatException e) {
            Log.i(TAG,"Subs number error");
            return;
        }
        int indexUTCT = SubscribeServerString.indexOf("UTCT=");
        // The DID list ends one character before "UTCT=", which skips the separator; the check
        // rejects a reply where "UTCT=" is missing or comes before the count's comma.
        if (indexUTCT - 1 < indexDot2 + 1) {
            Log.i(TAG,"UTCT not found in respond");
            return;
        }
        String subDidString = SubscribeServerString.substring(indexDot2 + 1, indexUTCT - 1);
        Log.i(TAG,"subDidString = " + subDidString);

        String[] subDid = subDidString.split(",");
        // Clamps the count to the number of DIDs listed; "Subs=5,A,B" gives SubNum 2, and a
        // negative count gives 0.
        if (subNum < 0) {
            subNum = 0;
        }
        if (subNum > subDid.length) {
            subNum = subDid.length;
        }
        SubDID = subDid;
        SubNum = subNum;

        //UTCT
       int Lastindex = SubscribeServerString.lastIndexOf("&");
        Log.i(TAG,"indexUTCT = " + indexUTCT + " Lastindex = " + Lastindex);
        // The value starts 5 characters after "UTCT=", so the last '&' must not come before it.
        if (Lastindex < indexUTCT + 5) {
            Log.i(TAG,"UTCT format error");
            return;
        }
        String UTCT = SubscribeServerString.substring(indexUTCT + 5, Lastindex);

        System.out.println("UTCT:" + UTCT);

        if (UTCT.length() <= 2) {
            Log.i(TAG,"UTCT format error");
            return;
        }
        try {
            // Drops the first two characters, such as "0x", and parses the rest as hexadecimal;
            // "0x1F" gives 31.
            UTCTServerTime     = Long.parseLong(UTCT.substring(2),16);
        } catch (NumberFormatException e) {
            Log.i(TAG,"UTCT format error");
            return;
        }

        UTCTLocalTime      = SystemClock.elapsedRealtime()/1000;

        // Uses the context stored by init, so init must run before a reply is parsed.
        saveServerTime(_context,UTCTServerTime);
        saveLocalTime(_context,UTCTLocalTime);

        LogUtil.i(TAG,"UTCT Server:"+UTCTServerTime+" Local:"+UTCTLocalTime);

    }


    /**
     * Tries each query DID once, beginning one past a random index, and returns true on the first
     * non-empty reply even if Split_String rejected its format. It returns false only when every
     * query server gave no reply. With 5 DIDs and a random remainder of 3, the order is 4, 0, 1,
     * 2, 3.
     */
    public boolean Query(String did)
    {
        String QueryCommand = "DID=" + did + "&";
        Log.i(TAG,"QueryCommand "+QueryCommand);

        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        // Clearing the sign bit keeps the remainder below non-negative.
        int randomNum = random.nextInt() & 0x7FFFFFFF;

        int count=0;
        count=randomNum%QueryDID.length;

        for (int i=0;i<QueryDID.length;i++)
        {
            count=(count+1)%QueryDID.length;
            String comd_respond=SendAndRead(QueryDID[count], QueryCommand);
            if (TextUtils.isEmpty(comd_respond))
                continue;
            LogUtil.i(TAG, "Query respond: " + comd_respond);
            Split_String(comd_respond);
            return  true;
        }
        return false;
    }


    /**
     * Sends ACT=Subscribe to the subscription servers starting at a random one, and stops at the
     * first non-empty reply. State 1 is saved only if that reply contains "OK". It returns 0 on
     * every path; the outcome shows only in the stored state and the log.
     */
    public int subscribe(String did,int ch,String ag,String info,String app) {

        String Command =
                "DID=" + did
                        + "&CH=" + ch
                        + "&AG="+ag
                        + "&APP="+app
                        + "&INFO="+info
                        + "&";

        String respond;
        if (SubNum <= 0 || SubDID == null) {
            LogUtil.i(TAG,"subscribe fail!" + did);
            return 0;
        }
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        int randomNum = random.nextInt() & 0x7FFFFFFF;
        int count =  randomNum % SubNum;
        int success_count =0;

        for (; success_count < SubNum; success_count++) {
            long curetime = System.currentTimeMillis();
            System.out.println(UTCTServerTime + "   " + gRecvTime);

            String Content_Date = "ACT=Subscribe&";

            // Estimates current server time as the parsed UTCT plus whole seconds since the query
            // reply; server 0x1000 plus 5500 ms gives "UTCT=0x1005".
            String SubUTCT =
                    "UTCT="+"0x" + Long.toHexString(UTCTServerTime+ (curetime - gRecvTime) / 1000);
            String  sendSubCM = Command + SubUTCT + "&" + Content_Date;

            // Walks the list from the random start; with SubNum 3 and count 2, servers 2, 0, 1 are
            // tried.
            int index = (count + success_count) % SubNum;
            respond = SendAndRead(SubDID[index], sendSubCM);
            if (TextUtils.isEmpty(respond))
                continue;

            LogUtil.i(TAG,"subscribe success![" + did + "] repond:" + respond);
            if(respond.contains("OK")) {
                saveSubState(_context, did, ag, 1);
            }
            break;

        }

        // success_count reaches SubNum only when every server returned no reply.
        if(success_count == SubNum) {
            LogUtil.i(TAG,"subscribe fail!" + did);
        }

        return 0;

    }

    /**
     * Works like subscribe, but the index is advanced before each send, as in Query. It sends
     * ACT=UnSubscribe, leaves the stored state to the caller, and always returns 0.
     */
    public int unSubscribe(String did,
                           int ch,String ag,String info,String app)
    {
        byte[] recvBuff = new byte[1280];
        byte[] sendBuff = new byte[recvBuff.length];

        Arrays.fill(recvBuff, (byte) 0);
        Arrays.fill(sendBuff, (byte) 0);
        int[] SendSizeBuff = new int[1];
        SendSizeBuff[0] = recvBuff.length;
        String respond;

        String Command =
                "DID=" + did
                + "&CH=" + ch
                        + "&AG="+ag
                        + "&APP="+app
                        + "&INFO="+info
                        + "&";

        if (SubNum <= 0 || SubDID == null) {
            LogUtil.i(TAG,"unsubscribe fail!" + did);
            return 0;
        }
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        int randomNum = random.nextInt() & 0x7FFFFFFF;
        int count = randomNum % SubNum;
        int success_count;

        for (success_count = 0; success_count < SubNum; success_count++) {

            long curetime = System.currentTimeMillis();
            String SubUTCT =
                    "UTCT="+"0x" + Long.toHexString(UTCTServerTime + (curetime - gRecvTime) / 1000);
            String  sendCM = Command + SubUTCT + "&" + "ACT=UnSubscribe&";

            iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(), sendCM.getBytes(), sendBuff, SendSizeBuff[0]);
            count = (count + 1) % SubNum;
            respond = SendAndRead(SubDID[count], sendCM);
            if (TextUtils.isEmpty(respond))
                continue;

            LogUtil.i(TAG,"unsubscribe success!" + did+" res:"+respond);
            break;
        }
        if (success_count == SubNum){
            LogUtil.i(TAG,"unsubscribe fail!" + did);

        }

        return 0;

    }

    /**
     * Returns the stored token, or "" when none is stored. When none is stored and create is true,
     * it acquires one into a 48-byte buffer, keeps the first 32 bytes as the token and stores it;
     * if acquisition fails, the result stays "".
     */
    public static  String getToken(Context context,boolean create)
    {
        SharedPreferences sp = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);

        String DPS_token=sp.getString("DPS_TOKEN", "");

        if(TextUtils.isEmpty(DPS_token)&&create==true){
            byte[] cToken = new byte[48];
            Arrays.fill(cToken, (byte) 0);

            LogUtil.i(TAG,"DPS_TokenAcquire....");
            int iRet=DPS_API.DPS_TokenAcquire(cToken,cToken.length);
            if(iRet == 0)
            {
                DPS_token= new String(Arrays.copyOf(cToken, 32));
                LogUtil.i(TAG,"DPS_TokenAcquire done");
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("DPS_TOKEN", DPS_token);
                editor.commit();
            }
        }
        LogUtil.i(TAG,"get token, empty:"+TextUtils.isEmpty(DPS_token));
        return DPS_token;
    }

    public static String getDPSServer(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
        return sp.getString("DPS_SERVER", "");

    }

    public static String getDPSAES128Key(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
        return sp.getString("DPS_AES128Key", "");

    }

    /**
     * The channel is stored per DID; getEventCH returns 0 for a DID never saved, and the workers
     * pass that value as CH.
     */
    public static void saveEventCH(Context context,String did,int ch)
    {
        SharedPreferences sp = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(did +"_eventCH", ch);
        editor.commit();
    }

    public static int getEventCH(Context context,String did)
    {
        SharedPreferences sp = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
        return sp.getInt(did+"_eventCH", 0);

    }


    /**
     * Keys combine ag and did, so each gateway is tracked separately per device. States used here
     * are 0 (unsubscribed), 2 (worker started) and 1 (server replied "OK"). The timestamp is in
     * whole seconds and drives the one-hour check in Subscribe.
     */
    public static void saveSubState(Context context,String did,String ag,int state)
    {
        SharedPreferences sp = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(ag+"_" +did +"_SubState", state);
        int ts=(int)(System.currentTimeMillis()/1000);
        editor.putInt(ag+"_" +did +"_SubTS", ts);
        editor.commit();
    }


    public static int getSubState(Context context,String did,String ag)
    {
        SharedPreferences sp = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
        return sp.getInt(ag+"_"+did+"_SubState", 0);

    }

    public static int getSubTS(Context context,String did,String ag)
    {
        SharedPreferences sp = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
        return sp.getInt(ag+"_"+did+"_SubTS", 0);

    }


    /**
     * Persists the UTCT server time from Split_String; getServerTime returns 0 when it was never
     * saved.
     */
    public static void  saveServerTime(Context context,long time)
    {
        SharedPreferences sp = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("ServerTime", time);
        editor.commit();
    }


    public static long getServerTime(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
        return sp.getLong("ServerTime", 0);

    }



    /**
     * Persists the matching seconds-since-boot value; getLocalTime returns 0 when it was never
     * saved.
     */
    public static void  saveLocalTime(Context context,long time)
    {
        SharedPreferences sp = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("LocalTime", time);
        editor.commit();
    }


    public static long getLocalTime(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
        return sp.getLong("LocalTime", 0);

    }


    /**
     * Creates a token if none is stored and uses the "DPS" gateway.
     */
    public static void Subscribe(Context context,String did)
    {
        String token=getToken(context, true);
        Subscribe(context,did,"DPS",token);
    }
    public static void Subscribe(Context context,String did,String ag,String token)
    {
        // gAPP_Name and FCM_APP_Name are static and set by init() for the last DID handled, so the
        // worker takes them after its own init for this DID (app null).
        Subscribe(context,did,ag,token,null);
    }
    /**
     * Skips the request only when state is 1, fewer than 3600 s have passed since it was saved,
     * and UTCTServerTime is non-zero. With ts 1000 it skips at 4000 but proceeds at 4600. Because
     * UTCTServerTime is static, the first call after process start always proceeds. With an empty
     * token it stops; otherwise it marks state 2 and starts the worker, which sends the token as
     * the INFO field.
     */
    public static void Subscribe(Context context,String did,String ag,String token,String app)
    {
        int subState=getSubState(context, did,ag);
        int ts=getSubTS(context,did,ag);
        int curts=(int)(System.currentTimeMillis()/1000);

        LogUtil.i(TAG,"Ready Subscribe:"+did+" sub_ts:"+ts+" ts:"+curts+" UTCT:"+UTCTServerTime+" AG:"+ag);

        // skip if already subscribed within the last hour
        if(subState!=1||curts-ts>=3600||UTCTServerTime==0)
        {

        }else {
            LogUtil.i(TAG, "have Subscribe:" + did + " sub_ts:" + ts + " ts:" + curts+" UTCT:"+UTCTServerTime+" AG:"+ag);
            return;
        }

        LogUtil.i(TAG,"Subscribe:"+did+" AG:"+ag);
        if(TextUtils.isEmpty(token)) {
            return;
        }
        saveSubState(context,did,ag,2);
        ThreadSubRun subRun=new ThreadSubRun(context,did,ag,token,app);
        subRun.start();
    }



    public static void  UnSubscribe(Context context,String did,String ag,String token)
    {
        UnSubscribe(context,did,ag,token,null);
    }


    /**
     * Returns when the stored state is already 0 or the token is empty. Otherwise it sets state 0
     * before the worker runs, so repeat calls return early while the worker is still working.
     */
    public static void  UnSubscribe(Context context,String did,String ag,String token,String app)
    {
        int subState=getSubState(context, did, ag);

        if(subState==0)
        {
            LogUtil.i(TAG,"have UnSubscribe:"+did);
            return;
        }

        LogUtil.i(TAG,"UnSubscribe:"+did);

        if(TextUtils.isEmpty(token)) {
            return;
        }
        saveSubState(context,did,ag,0);
        ThreadUnSubRun unSubRun=new ThreadUnSubRun(context,did,ag,token,app);
        unSubRun.start();
    }


    /**
     * Uses the "DPS" gateway and never creates a token, so nothing happens on a device without
     * one.
     */
    public static void  UnSubscribe(Context context,String did)
    {
        String token=getToken(context,false);

        LogUtil.i(TAG,"UnSubscribe:"+did);

        if(TextUtils.isEmpty(token)) {
            return;
        }
        UnSubscribe(context,did,"DPS",token);
    }


    /**
     * Worker for one subscribe request; it runs the library steps off the caller's thread.
     */
    static class ThreadSubRun extends Thread
    {
        String did="";
        Context _context=null;
        String _token=null;
        String _AG="";
        String _appName="";

        ThreadSubRun(Context context,String id,String ag,String token,String appName)
        {
            did=id;
            _context=context;
            _AG=ag;
            _token=token;
            _appName=appName;
        }

        public void run()
        {
            Log.i(TAG,"ThreadSubRun");
            lock.lock() ;
            try {
                Init();
                st_NDT_NetInfo NetInfo = new st_NDT_NetInfo();
                int ret = NDT_API.NDT_PPCS_NetworkDetect(NetInfo, 2000);
                Log.i(TAG, "NDT_PPCS_NetworkDetect ret:" + ret + " ack:" + NetInfo.bServerHelloAck);
                // Continues only when network detection reports the server hello acknowledged;
                // otherwise it ends with the stored state left at 2.
                if (NetInfo.bServerHelloAck == 1) {

                    // A fresh instance per run means SubDID, SubNum and gRecvTime come only from
                    // this run's Query.
                    WiPNUtils iPNUtils = new WiPNUtils();
                    iPNUtils.init(_context, did);
                    // The "FCM" gateway takes FCM_APP_Name and every other gateway takes
                    // gAPP_Name.
                    if (_appName == null)
                        _appName = _AG.equals("FCM") ? FCM_APP_Name : gAPP_Name;

                    if (iPNUtils.Query(did)) {

                        int eventCH = WiPNUtils.getEventCH(_context, did);

                        iPNUtils.subscribe(did, eventCH, _AG,_token,_appName);
                    }

                }
            }
            finally {
                lock.unlock();
            }

        }
    }

    /**
     * Worker for one unsubscribe request; it follows the same steps as ThreadSubRun but ends with
     * unSubscribe.
     */
    static class ThreadUnSubRun extends Thread
    {
        String did="";
        Context _context=null;
        String _token=null;
        String _AG="";
        String _appName="";
        ThreadUnSubRun(Context context,String id,String ag,String token,String appName)
        {
            did=id;
            _context=context;
            _AG=ag;
            _token=token;
            _appName=appName;
        }

        public void run()
        {
            Log.i(TAG,"ThreadUnSubRun");
            lock.lock() ;
            try {
                Init();
                st_NDT_NetInfo NetInfo = new st_NDT_NetInfo();
                int ret = NDT_API.NDT_PPCS_NetworkDetect(NetInfo, 2000);
                Log.i(TAG, "NDT_PPCS_NetworkDetect ret:" + ret + " ack:" + NetInfo.bServerHelloAck);
                if (NetInfo.bServerHelloAck == 1) {

                    WiPNUtils iPNUtils = new WiPNUtils();
                    iPNUtils.init(_context, did);
                    // The app name is chosen after init, so the static names match this DID's
                    // group; "FCM" picks FCM_APP_Name.
                    if (_appName == null)
                        _appName = _AG.equals("FCM") ? FCM_APP_Name : gAPP_Name;

                    if (iPNUtils.Query(did)) {
                        int eventCH = WiPNUtils.getEventCH(_context, did);
                        iPNUtils.unSubscribe(did, eventCH, _AG,_token,_appName);
                    }

                }
            }
            finally {
                lock.unlock();
            }

        }
    }
}
