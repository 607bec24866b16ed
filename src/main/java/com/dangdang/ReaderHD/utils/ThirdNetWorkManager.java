/*
 * Sends a multipart POST of text fields and files to a URL and reduces the XML reply to a map
 * whose "result" entry is either a BookNameAndIsdn or a status string. openUrl builds the body
 * with buildMultipartEntity, sends it with execute, and passes the decoded body to
 * getStringArrayFromXmlResult. Every request gets a new client, which execute shuts down
 * afterwards. One static XmlPullParser is shared by all calls, which is why parsing is
 * synchronized. A network failure or a non-200 reply produces a null body, and that maps to "-1".
 */
package com.dangdang.ReaderHD.utils;

import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import com.dangdang.ReaderHD.domain.BookNameAndIsdn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @description 网络管理类
 */
public class ThirdNetWorkManager {

    /**
     * Sixty seconds, in milliseconds, used as both the connect timeout and the socket read
     * timeout.
     */
    private static final int TIME_OUT = 60 * 1000; // 超时时间

    /**
     * The same parser instance is reset with setInput on each parse, so two threads must not use
     * it at once.
     */
    private static XmlPullParser mParser = Xml.newPullParser();
    
    /**
     * openUrl
     * @param url
     * @param params
     * @return
     */
    public static HashMap<String,Object> openUrl(final String url, final Bundle params) {
        // The client is single-use because execute shuts its connection manager down.
        HttpClient client = getHttpClient(TIME_OUT);
        MultipartEntity multipartContent = buildMultipartEntity(params);
        HttpUriRequest request = null;
        request = new HttpPost(url);
        ((HttpPost) request).setEntity(multipartContent);
        return getStringArrayFromXmlResult(execute(client, request));
    }

    /**
     * 增加请求超时功能
     * @param defaultTimeOut
     * @return
     */
    public static DefaultHttpClient getHttpClient(final int defaultTimeOut) {
        // The same timeout limits both opening the connection and waiting for data.
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, defaultTimeOut);
        HttpConnectionParams.setSoTimeout(httpParameters, defaultTimeOut);
        DefaultHttpClient client = new DefaultHttpClient(httpParameters);

        return client;

    }

    /**
     * The key "TYPE_FILE_NAME" holds a nested Bundle that maps part names to file paths. Each path
     * is sent as a file part labelled image/jpeg, whatever the file really is. Every other key is
     * sent as UTF-8 text read with getString.
     */
    private static MultipartEntity buildMultipartEntity(final Bundle params) {

        MultipartEntity multipartContent = new MultipartEntity();

        // 文字数据 包括客户端和服务端
        for (String key : params.keySet()) {
            if ("TYPE_FILE_NAME".equals(key)) {
                Object fileNames = params.get(key);
                if (fileNames != null && fileNames instanceof Bundle) {
                    Bundle pathBundle = (Bundle) fileNames;
                    for (String uploadFileKey : pathBundle.keySet()) {
                        //得到文件的路径和文件名称
                        File file = new File(pathBundle.getString(uploadFileKey));
                        //得到文件数据
                        FileBody bin = new FileBody(file, "image/jpeg");
                        multipartContent.addPart(uploadFileKey, bin);
                    }
                }
            } else {
                try {
                    StringBody sb1 = new StringBody(params.getString(key), Charset.forName("UTF-8"));
                    multipartContent.addPart(key, sb1);
                } catch (UnsupportedEncodingException e) {
                    // A part that fails to encode is logged and left out, and the other parts are
                    // still sent.
                    Log.e("UnsupportedEncodingException", e.getMessage());
                }
            }
        }

        return multipartContent;
    }
    
    /**
     * 执行url接口请求获取响应结果。
     * 
     * @param client
     * @param request
     * @return 返回请求结果
     */
    private static String execute(final HttpClient client, final HttpUriRequest request) {
        // Returns the UTF-8 body, or null when sending throws, the status is not 200, or reading
        // fails. The finally block shuts the client down on every path.
        try {
            try {
                // 支持gzip压缩,提高网络传输性能
                request.setHeader("Accept-Encoding", "gzip,deflate");
                HttpResponse response = null;
                try {
                    response = client.execute(request);
                } catch (Exception e) {
                	e.printStackTrace();
                    return null;
                }

                StatusLine status = response.getStatusLine();

                if (status.getStatusCode() != HttpStatus.SC_OK) {
                    return null;
                }

                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();

                ByteArrayOutputStream content = new ByteArrayOutputStream();

                // 检测服务器是否开启了Gzip 压缩
                Header header = response.getFirstHeader("Content-Encoding");
                // The match is a case-insensitive substring, so any Content-Encoding value that
                // contains "gzip" is unwrapped before reading.
                if (header != null && header.getValue().toLowerCase().indexOf("gzip") > -1) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                // 读取响应结果
                byte[] sBuffer = new byte[512];
                int readBytes = 0;
                while ((readBytes = inputStream.read(sBuffer)) != -1) {
                    content.write(sBuffer, 0, readBytes);
                }

                // 返回请求字符串
                return new String(content.toByteArray(), HTTP.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return null;
    }
    
    /**
     * Scans every start tag and reads the text of res, title and barcode, so a later tag of the
     * same name overwrites an earlier one. res 0 with both title and barcode gives a
     * BookNameAndIsdn, and res 0 missing either one gives "1". res 1, 2 or 3 gives that digit as a
     * string. Anything else gives "-1", including null or empty input where res stays -1.
     */
    public static synchronized HashMap<String, Object> getStringArrayFromXmlResult(final String xmlStr) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        String title = null;
        String barcode = null;
        int res = -1;
        try {
            if (xmlStr != null && !"".equals(xmlStr)) {
                mParser.setInput(new StringReader(xmlStr));
                int eventType;
                while ((eventType = mParser.next()) != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (mParser.getName().equalsIgnoreCase("res")) {
                                String text = parseText(mParser);
                                if (text != null && !"".equals(text)) res = Integer.parseInt(text);
                            } else if (mParser.getName().equalsIgnoreCase("title")) {
                                title = parseText(mParser);
                            } else if (mParser.getName().equalsIgnoreCase("barcode")) {
                                barcode = parseText(mParser);
                            }
                            break;
                    }
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // For example, <res>0</res><title>T</title><barcode>978</barcode> gives a BookNameAndIsdn
        // of "T" and "978".
        if (res == 0) {
            if (title != null && barcode != null) {
            	map.put("result", new BookNameAndIsdn(title, barcode));
            } else {
                map.put("result", "1");
            }
        } else if (res == 1) {
            map.put("result", "1");
        } else if (res == 2) {
            map.put("result", "2");
        }else if(res==3){
        	map.put("result", "3");
        }else {
        	map.put("result", "-1");
        }
        return map;
    }
    
    /**
     * 解析文本内容
     * @param parser
     * @return
     */
    public static String parseText(final XmlPullParser parser) {
        // Advances exactly one event and returns its trimmed text only when that event is TEXT. An
        // empty element such as <title/> goes straight to END_TAG and gives null. The event is
        // consumed either way, so the caller's loop continues after it.
        String string = null;
        try {
            int type = parser.next();
            if (type == XmlPullParser.TEXT) {
                string = parser.getText().trim();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return string;
    }
    

}
