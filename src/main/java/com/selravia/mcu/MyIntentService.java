/*
 * Fetches a server list on the IntentService worker thread. startServerParamFetch queues an intent
 * that carries a URL, and onHandleIntent passes it to downloadServerXml. That method saves the
 * response to a fixed file on external storage when a network is connected, then parses the stored
 * file with CityListParser. A local broadcast with the fetch action is sent at the end even when
 * the download or parse failed, so receivers cannot assume fresh data.
 */
package com.selravia.mcu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class MyIntentService extends IntentService {
    /**
     * The fetch action also serves as the action of the completion broadcast.
     */
    private static final String ACTION_GET_SERVER_PARAM = "com.selravia.android.fuxin.babyonline.action.ACTION_GET_SERVER_PARAM";
    private static final String ACTION_BAZ = "com.selravia.android.fuxin.babyonline.action.BAZ";

    private static final String EXTRA_PARAM1 = "com.selravia.android.fuxin.babyonline.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.selravia.android.fuxin.babyonline.extra.PARAM2";

    public MyIntentService() {
        super("MyIntentService");
    }

    /**
     * Starts this service to fetch the server parameters from the given URL.
     * If the service is already performing a task this action will be queued.
     * 
     * @see IntentService
     */
    public static void startServerParamFetch(Context context, String param1) {
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction(ACTION_GET_SERVER_PARAM);
        intent.putExtra(EXTRA_PARAM1, param1);
        context.startService(intent);
    }

    /**
     * Downloads the server list when online, then parses the stored copy and
     * broadcasts that the parameters were processed.
     */
    private void downloadServerXml(String param1) {
        // With no connected network the download is skipped, and whatever file an earlier run
        // stored is parsed instead.
        NetworkInfo netInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            InputStream in = null;
            FileOutputStream out = null;
            try {
                URL url = new URL(param1);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // Reads time out after 5 s and connecting after 15 s. Any exception is only
                // printed, so a partly written file can remain and parsing still runs.
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(15000);
                in = conn.getInputStream();
                // false truncates any earlier copy instead of appending to it.
                out = new FileOutputStream("/sdcard/MobileMonitor/Misc/server.xml", false);
                byte[] buffer = new byte[1024];
                int len = 0;
                // Copies the response in chunks of up to 1024 bytes until read returns -1 at end
                // of stream.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed in finally, and each close failure is only printed, so
                // one failing close does not stop the other.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXParser sp;
        try {
            sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            CityListParser handler = new CityListParser(this);
            xr.setContentHandler(handler);
            // never resolve external entities of the downloaded document
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Returning an empty source makes any external entity the document refers to
                    // read as empty text.
                    return new InputSource(new StringReader(""));
                }
            });
            // Parses the stored copy rather than the network stream, so an offline run reuses the
            // last download. A missing file ends in the IOException handler.
            FileInputStream fis = new FileInputStream("/sdcard/MobileMonitor/Misc/server.xml");
            xr.parse(new InputSource(fis));
            fis.close();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } finally {
            // Sent from finally, so callers always hear that processing ended, whatever the
            // outcome.
            LocalBroadcastManager
                    .getInstance(this)
                    .sendBroadcast(
                            new Intent(ACTION_GET_SERVER_PARAM));
        }
    }

    private void processExtras(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unknown action is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_GET_SERVER_PARAM.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                downloadServerXml(param1);
            } else if (ACTION_BAZ.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                processExtras(param1, param2);
            }
        }
    }
}
