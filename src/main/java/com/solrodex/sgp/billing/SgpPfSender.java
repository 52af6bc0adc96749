/*
 * Keeps purchase records as files in the app's private storage and posts them to the server later.
 * saveRecord writes one file per record holding the key, a tab and the data, with every byte
 * inverted. loadRecords and sendPending read the files back and undo that inversion. sendPending
 * posts each file's data through postRecord, and each response callback may delete its file and
 * then calls onSendFinished, which counts down pendingCount and reports to the listener when it
 * reaches zero. pendingCount is shared by saving and sending: while it is above zero, sendPending
 * returns at once.
 */
package com.solrodex.sgp.billing;

import android.annotation.SuppressLint;
import android.content.Context;

import com.solrodex.sgp.SgpAppBean;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpHttp;
import com.solrodex.sgp.SgpUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class SgpPfSender {
    private Context appContext = null;
    /**
     * Number of posts still waiting for a response in the current round; saveRecord holds it at 1
     * while it runs, so that sendPending does nothing meanwhile.
     */
    private int pendingCount = 0;
    /**
     * Number of files found when the current sendPending round started; it is passed to the
     * listener as the count.
     */
    private int totalCount = 0;
    OnPfSenderListener listener = null;
    /**
     * Set when any response in a round reports status 400; cleared at the start of sendPending and
     * after a save that reaches its end.
     */
    boolean failed = false;

    public interface OnPfSenderListener {
        /**
         * Called once per round, after the last pending post has answered, with the round's failed
         * flag and the number of files the round found.
         */
        void onFinished(boolean failed, int count);
    }

    /**
     * Builds the JSON by joining strings. appId, authCode, invitationCode and signature go
     * between quotes as they are, so they must not contain quote characters. Returns null if
     * anything throws.
     */
    public static String buildPurchaseJson(Context context, SkuDetails details, String signedData, String signature, Purchase purchase) {
        
        String retVal = null;

        try {
            StringBuffer sbParam = new StringBuffer();
            
            SgpConfig config = SgpConfig.getInstance(context);

            String appId = config.getAppId();
            String authCode = SgpAppBean.getInstance(context).getAuthCode();
            String invitationCode = SgpAppBean.getInstance(context).getInvitationCode();
            // items[0] holds the currency unit from details and items[1] the price text, which is
            // always "0", so the JSON price is 0 whatever details holds.
            String items[] = {(details != null ? details.getCurrencyUnit() : null), "0"};
            
            if (items[0] == null) {
                items[0] = "";
            } 

            sbParam.append("{\"appId\":").append("\"" + appId + "\"");                
            sbParam.append(",\"authCode\":").append("\"" + authCode + "\"");
            // marketType is appended without quotes, so it appears in the JSON as a number or
            // literal rather than a string.
            sbParam.append(",\"marketType\":").append(config.getMarketType());
            sbParam.append(",\"invitationCode\":").append("\"" + invitationCode + "\"");
            
            sbParam.append(",\"purchaseItems\":");
            sbParam.append("{\"currencyPrice\":").append(items[1]);
            // Only the currency unit is URL-encoded as UTF-8, so a space becomes '+' and non-ASCII
            // letters become %XX sequences; a null details gives an empty unit here.
            sbParam.append(",\"currencyUnit\":").append("\"" + URLEncoder.encode(items[0], "UTF-8") + "\"");
            sbParam.append(",\"quantity\":1}");

            // Inserted without quotes, so signedData must already be JSON text.
            sbParam.append(",\"signatureItems\":").append(signedData);
            sbParam.append(",\"signature\":").append("\"" + signature + "\"");
            sbParam.append("}");
            
            retVal = sbParam.toString();
            
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return retVal;
    }

    public SgpPfSender(Context context) {
        // Stores the application context so the sender keeps no reference to a shorter-lived
        // context such as an activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Returns 1 when a stored file already has saveKey, 0 after writing a new file, and -1 if
     * anything throws. Duplicates are found by decoding every stored file through loadRecords, so
     * each save reads the whole folder.
     */
    @SuppressLint("DefaultLocale")
    public int saveRecord(String saveData, String saveKey) {
        try {
            // already saved
            if (loadRecords().get(saveKey) != null) {
                return 1;
            }
            pendingCount = 1;
            // The layout is key, one tab, data; the readers split at the first tab, so the key
            // must not contain a tab, while the data may.
            String out = saveKey + "\t" + saveData;
            byte[] scramble = null;
            try {
                scramble = out.getBytes("UTF-8");                    
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (scramble != null) {
                // invert every byte before writing
                for (int i = 0; i < scramble.length; i++) {
                    // XOR with all ones flips the eight bits of each byte, e.g. 0x41 becomes 0xBE,
                    // and applying it again restores 0x41, which is how loadRecords and
                    // sendPending decode.
                    scramble[i] = (byte)(scramble[i] ^ 0xFFFFFFFF);
                } 

                long timestamp = Calendar.getInstance().getTimeInMillis();
                // The file is named after the current time in milliseconds with a .dat suffix;
                // getStorageDir ends in a slash, so the name can be appended directly.
                String filePath = String.format(Locale.US, "%s%d.dat", getStorageDir(), timestamp);

                FileOutputStream fos = new FileOutputStream(filePath);
                fos.write(scramble);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            // Runs on every exit, the duplicate-key return included, and sets pendingCount to 0
            // whatever it held before.
            pendingCount = 0;
        }
        // Only a save that reaches the end clears failed; the duplicate and error returns leave it
        // as it was.
        failed = false;
        return 0;
    }
    
    /**
     * Returns the keys of all stored records joined by newlines, e.g. keys a and b give "a\nb" in
     * HashMap order, which is not fixed; returns null when no record exists.
     */
    public String getPendingKeys() {
        StringBuffer sbKeys = null;
        
        try {
            HashMap<String, String> records = loadRecords();
           
            Iterator<String> i = records.keySet().iterator();            
            
            while (i.hasNext()) {
                String key = i.next();
                if (sbKeys == null) {
                    sbKeys = new StringBuffer();
                } else {
                    sbKeys.append("\n");
                }
                sbKeys.append(key);                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (sbKeys == null ? null : sbKeys.toString());
    }
    
    /**
     * Starts one send round, posting for each stored file the text after its first tab. The
     * listener is stored and failed cleared before the network check, so with no network nothing
     * is posted and the listener is not called.
     */
    public void sendPending(OnPfSenderListener l) {
        
        try {
            String data = null;

            // already running
            if (pendingCount > 0) {
                return;
            }
            
            listener = l;
            failed = false;
            
            if (SgpUtility.isNetworkConnected(appContext)) {
                File[] files = new File(getStorageDir()).listFiles();
                              
                // pendingCount is set to the file count before any post, so it can only reach zero
                // after every post has answered. With no files it stays 0, no post is made, and
                // the listener is not called.
                pendingCount = files.length;
                totalCount = pendingCount;
                
                for (int i = 0; i < files.length; i++) {
                    FileInputStream fin = new FileInputStream(files[i]);
                    if (fin != null) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        // Reads one byte per call until read returns -1, copying the whole file
                        // into memory.
                        byte[] buf = new byte[1];
                        while (fin.read(buf) > 0) {
                            bo.write(buf);
                        }
                        bo.close();
                        fin.close();

                        byte[] scramble = bo.toByteArray();
                        if (scramble != null) {
                            for (int x = 0; x < scramble.length; x++) {
                                scramble[x] = (byte)(scramble[x] ^ 0xFFFFFFFF);
                            }
                            String in = new String(scramble, "UTF-8");
                            // Drops the key and keeps the text after the first tab; with no tab,
                            // indexOf gives -1, so the whole text is kept.
                            data = in.substring(in.indexOf("\t") + 1);
                        }
                        // Passes the absolute path so the response callback can delete this exact
                        // file.
                        postRecord(files[i].getAbsolutePath(), data);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the gb folder inside the app's files directory, with a trailing slash, and creates
     * the folder on first use.
     */
    private String getStorageDir() {
        String retVal = null;
        
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(appContext.getFilesDir().getAbsolutePath());
            sb.append("/gb/");
            
            retVal = sb.toString();
            File f = new File(retVal);
            if (!f.exists()) {
                f.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Maps each stored key to its data by decoding every file in the storage folder; a later file
     * with the same key replaces the earlier entry. If anything throws, the entries read so far
     * are returned.
     */
    public HashMap<String, String> loadRecords() {

        HashMap<String, String> retMap = null;

        try {
            retMap = new HashMap<String, String>();
            File dir = new File(getStorageDir());
            File[] files = dir.listFiles();
            
            for (int i = 0; i < files.length; i++) {
                FileInputStream fin = new FileInputStream(files[i]);
                if (fin != null) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream ();
      
                    final int LENGTH = 1;
                    byte[] data = new byte [LENGTH];
                    while (fin.read (data) > 0) {
                        bo.write (data);
                    }
                    bo.close();
                    fin.close();
 
                    byte[] scramble = bo.toByteArray();
                    if (scramble != null) {
                        for (int x = 0; x < scramble.length; x++) {
                            scramble[x] = (byte)(scramble[x] ^ 0xFFFFFFFF);
                        }
                                                
                        String in = new String(scramble, "UTF-8");
                        // A file without a tab gives pos -1, so substring throws and loading stops
                        // with the entries read up to that file.
                        int pos = in.indexOf("\t");
                        String key = in.substring(0,  pos);
                        String value = in.substring(pos + 1);
                        retMap.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retMap;
    }
    
    /**
     * Posts one record's text to the configured API URL with "put" appended. The callback runs
     * once per post and always ends in onSendFinished, even when handling the response throws.
     */
    @SuppressLint("DefaultLocale")
    private void postRecord(String path, String purchaseData) {
        // Conect server to post.
        SgpHttp http = new SgpHttp(appContext);
 
        String url = SgpConfig.getInstance(appContext).getApiUrl() + "put";
        
        final String filePath = path;

        SgpHttp.OnPostFinishedListener postListener = new SgpHttp.OnPostFinishedListener() {
            @Override
            public void onPostFinished(JSONObject jsonResponse) {
                try {
                    int statusCode = 0;
                    if (jsonResponse != null) {
                        // A null response leaves statusCode at 0, which matches no case, so the
                        // file is kept for a later round.
                        statusCode = (Integer)jsonResponse.get("status");
                    }
                    
                    boolean deleteFile = false;
                    switch (statusCode) {
                    // These codes delete the file; any other code except 400 keeps it for the next
                    // round.
                    case 201:
                    case 430:
                    case 437:
                        deleteFile = true;
                        break;

                    case 400:
                        // A 400 marks the whole round as failed, which onFinished reports.
                        failed = true;
                        // the record is only dropped when someone is waiting for the result
                        if (listener != null) {
                            deleteFile = true;
                        }
                        break;
                    }

                    if (deleteFile && filePath != null) {
                        File file = new File(filePath);
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onSendFinished();
            }
        };
        
        http.post(postListener, url, purchaseData);
    }
    
    /**
     * Synchronized so that two responses cannot decrement at the same time. When the count reaches
     * zero the listener receives the round's result. A count below zero, e.g. a response arriving
     * after saveRecord reset the count to 0, is clamped back to 0 without notifying.
     */
    final synchronized void onSendFinished() {
        pendingCount--;

        if (pendingCount == 0) {
            if (listener != null) {
                listener.onFinished(failed, totalCount);                
            }
        } else if (pendingCount < 0) {
            pendingCount = 0;
        }
    }    
}
