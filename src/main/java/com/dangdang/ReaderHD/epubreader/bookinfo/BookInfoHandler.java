/*
 * Opens an EPUB book for reading. The constructor extracts the archive once beside the .epub file,
 * then parses META-INF/container.xml, the OPF package file and the NCX table of contents, and
 * restores saved reading progress and per-chapter page counts into one BookInfo. The steps share
 * mObfPath and mNcxPath and must run in the constructor's order: the container step fills the OPF
 * path and resource map, the spine step decrypts CSS using that map and finds the NCX path, and
 * the navigation step reads that path. Page counts are kept as JSON in a ".cache" file next to the
 * book and are written back by serializeChaptersPageCount.
 */
package com.dangdang.ReaderHD.epubreader.bookinfo;

import android.os.Handler;

import com.dangdang.ReaderHD.drm.Base64Utils;
import com.dangdang.ReaderHD.log.LogM;
import com.dangdang.ReaderHD.utils.DangdangFileManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BookInfoHandler {
    public static final String TAG = "BookInfoHandler";

    /**
     * Message what-code used for every progress text sent to the optional Handler.
     */
    public static final int MSG_ID_TO_HANDLER = 4097;

    /**
     * Path of the .epub file itself; the ".plist" and ".cache" side files are named by appending
     * to it.
     */
    private String mBookDir;

    /**
     * Directory the book is extracted to, ending in a separator; every path read from the XML is
     * joined onto it.
     */
    private String mBookExtractDir;

    /**
     * rootfile（opf）文件路径
     */
    private String mObfPath;

    /**
     * 目录文件路径
     */
    private String mNcxPath;
    private BookInfo mBookInfo;


    /**
     * Marker searched for in the version file; the text after it is parsed as the version number.
     */
    private final String EPUBVERSION = "version=";


    private Handler mMessageHandler;

    public BookInfoHandler(String bookdir) {
        this(bookdir, null);
    }

    public BookInfoHandler(String bookDir, Handler mHandler) {
        this(bookDir, mHandler, null);
    }

    /**
     * Does all parsing up front; decyprtKey is a Base64 key passed to decodeCSS for encrypted
     * stylesheets.
     */
    public BookInfoHandler(String bookDir, Handler mHandler, String decyprtKey) {

        mBookInfo = new BookInfo();
        mBookDir = bookDir;
        mMessageHandler = mHandler;
        // Every ".epub" in the path is replaced by a separator, so /books/a.epub becomes
        // /books/a/.
        String bookExtractDir = mBookExtractDir = bookDir.replace(".epub", File.separator);
        LogM.d(TAG, "bookExtractDir: " + bookExtractDir);
        mBookInfo.setBookDir(bookDir);

        // 减少每次打开解包时间
        if (!new File(bookExtractDir).exists()) {
            sendMessageToHandler("开始解压..");
            // Extraction goes to a sibling ".part" directory, such as /books/a.part/, which is
            // renamed only after unzip succeeds, so a half-finished extraction never makes the
            // existence check above skip the next attempt.
            String partDir = new File(bookExtractDir).getPath() + ".part" + File.separator;
            if (unzip(bookDir, partDir)) {
                new File(partDir).renameTo(new File(bookExtractDir));
            }
            sendMessageToHandler("解压完成..");
        }

        // A failure here, such as a missing container.xml that makes buildDocumnet return null,
        // aborts the remaining steps and leaves the BookInfo with only its book path set.
        try {
            // 读取资源配置文件 / container.xml
            readContainer();
        } catch (Exception e) {
            e.printStackTrace();
            sendMessageToHandler("解压 失败！");
            return;
        }

        // 读取书籍spine
        readChapterSpine(decyprtKey);
        // 读取目录
        readNavigationPoint();
        // 读取当前进度
        readLastReadProgress();
        // 读取章节页面的缓存页面数
        unserializeChaptersPageCount(mBookInfo);
    }

    protected void decodeCSS11(String epub, String dkey) {
        if (dkey != null) {
            String containerPath = mBookExtractDir + "META-INF/container.xml";
            Document docContainer = buildDocumnet(containerPath);
            Element container = docContainer.getDocumentElement();
            Element rootfile = (Element) ((Element) container.getElementsByTagName("rootfiles").item(0))
                    .getElementsByTagName("rootfile").item(0);
            String obfPath = mBookExtractDir + rootfile.getAttribute("full-path");
            Document doc = buildDocumnet(obfPath);
            Element manifest = (Element) doc.getDocumentElement().getElementsByTagName("manifest").item(0);
            NodeList items = manifest.getElementsByTagName("item");

            int len = items.getLength();
            for (int i = 0; i < len; i++) {
                Element item = (Element) items.item(i);
                if (item.getAttribute("media-type").equalsIgnoreCase("text/css")) {
                }
            }
        }
    }

    // 解密css文件并覆盖写回原路径
    protected void decodeCSS(String cssPath, String dkey) {
        // Only files under the extraction directory are overwritten; any other path returns with
        // no change.
        if (!isInsideExtractDir(cssPath)) {
            return;
        }
        HashMap<String, Resource> resources = mBookInfo.getResources();
        // Resources are keyed by lower-cased full path, so the lookup lower-cases too.
        Resource res = resources.get(cssPath.toLowerCase());
        ResourceLoader resourceLoader = new ResourceLoader();
        byte[] data = null;
        try {
            // Decryption follows the resource's encrypt flag from container.xml, so an unencrypted
            // resource is read and written back unchanged.
            data = resourceLoader.load(res, Base64Utils.decode(dkey));
        } catch (IOException e) {
        }
        // A null result, from an unreadable file, leaves the file on disk untouched.
        if (data != null) {
            try {
                FileOutputStream fOut = new FileOutputStream(cssPath);
                try {
                    fOut.write(data);
                } finally {
                    fOut.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test; the trailing separator keeps a sibling such as /books/ab/ from matching the root
     * /books/a/. Any IOException counts as outside.
     */
    private boolean isInsideExtractDir(String path) {
        try {
            String root = new File(mBookExtractDir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the ".plist" side file: a modified-UTF-8 chapter string followed by a float, in
     * DataInput format. Fields are reset first, so a missing or bad file leaves the chapter null
     * and progress 0.
     */
    private void readLastReadProgress() {
        if (mBookDir != null) {
            File lrpf = new File(mBookDir + ".plist");// 保存上次阅读的位置相关信息
            mBookInfo.lastReadChapter = null;
            mBookInfo.lastReadProgress = 0f;
            if (lrpf.exists()) {
                try {
                    DataInputStream dis = new DataInputStream(new FileInputStream(lrpf));
                    try {
                        mBookInfo.lastReadChapter = dis.readUTF();
                        mBookInfo.lastReadProgress = dis.readFloat();
                    } finally {
                        dis.close();
                    }
                } catch (Exception e) {
                    LogM.e("ERROR", getClass().getSimpleName() + "\t func()\n" + e.toString());
                    mBookInfo.lastReadChapter = null;
                    mBookInfo.lastReadProgress = 0f;
                }
            }
        }
    }

    /**
     * @param originZipPath 压缩包路径
     * @param pathExtractTo 解压到的路径
     */
    private boolean unzip(String originZipPath, String pathExtractTo) {

        // Becomes true only when every entry was processed without an IOException; skipped entries
        // do not count as failures.
        boolean isSuccessful = false;
        ZipFile zf = null;
        try {
            zf = new ZipFile(originZipPath);
            Enumeration<?> entries = zf.entries();
            // The trailing separator keeps a sibling directory sharing the same prefix from
            // passing the check below.
            String extractRoot = new File(pathExtractTo).getCanonicalPath() + File.separator;

            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());

                // pathExtractTo must end in a separator, as the constructor's partDir does, since
                // entry names are appended directly.
                File f = new File(pathExtractTo + entry.getName());
                // 跳过解压目录之外的条目
                if (!f.getCanonicalPath().startsWith(extractRoot)) {
                    continue;
                }
                // Directory entries create nothing themselves; each file's parent directories are
                // made on demand.
                if (!entry.isDirectory()) {
                    File parent = f.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }

                    InputStream is = zf.getInputStream(entry);
                    FileOutputStream fop = null;
                    try {
                        fop = new FileOutputStream(pathExtractTo + entry.getName());
                        byte[] bs = new byte[1024];
                        int len = -1;

                        // Copies in 1 KB chunks; read returns -1 at end of stream, which ends the
                        // loop.
                        while ((len = is.read(bs, 0, 1024)) > 0) {
                            fop.write(bs, 0, len);
                        }
                    } finally {
                        is.close();
                        if (fop != null) {
                            fop.close();
                        }
                    }
                }

            }
            isSuccessful = true;
        } catch (FileNotFoundException e) {
            LogM.e("ERROR", getClass().getSimpleName() + "\t unzip()\n" + e.toString());
        } catch (IOException e) {
            LogM.e("ERROR", getClass().getSimpleName() + "\t unzip()\n" + e.toString());
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    LogM.e("ERROR", getClass().getSimpleName() + "\t unzip()\n" + e.toString());
                }
            }
        }
        return isSuccessful;
    }

    /**
     * 读取书籍 版本号
     */
    private void readEpubVersion() {
        // The version is read from a plain text file at the top of the extraction directory; if no
        // text is returned the version stays 0.
        String versionfile = mBookExtractDir + "dangdang";
        File file = new File(versionfile);
        String version = DangdangFileManager.getStringFromFile(file);
        if (version == null) {
            return;
        }
        // Whitespace is stripped first, so "version = 2.1" becomes "version=2.1", and the text
        // after the marker, "2.1", parses as 2.1f. Anything trailing the number makes parsing
        // fail, and 0 is stored.
        version = version.replaceAll("\\s", "");
        int start = version.indexOf(EPUBVERSION);
        if (version.length() < start || start == -1) {
            return;
        }
        version = version.substring(start + EPUBVERSION.length());
        float versionNum = 0f;
        try {
            versionNum = Float.parseFloat(version);

        } catch (Exception e) {
            LogM.e("dev readEpubVersion Error!!!");
            e.printStackTrace();
        }
        mBookInfo.setEpubVersion(versionNum);
    }

    /**
     * Must run first: it sets mObfPath from the first rootfile's full-path and fills the resource
     * map that decodeCSS uses.
     */
    private void readContainer() throws Exception {
        readEpubVersion();

        String containerPath = mBookExtractDir + "META-INF/container.xml";
        Document doc = buildDocumnet(containerPath);

        // 获得rootfile的路径,为后续解析做准备
        Element container = doc.getDocumentElement();
        Element rootfile = (Element) ((Element) container.getElementsByTagName("rootfiles").item(0))
                .getElementsByTagName("rootfile").item(0);
        mObfPath = mBookExtractDir + rootfile.getAttribute("full-path");

        // 获得资源存放路径(图片,声音,css等)
        HashMap<String, Resource> resources = new HashMap<String, Resource>();
        // Collects every file element anywhere in container.xml; each becomes a Resource keyed by
        // its lower-cased extracted path, marked encrypted only when encrypt is exactly "true".
        NodeList resFiles = doc.getDocumentElement().getElementsByTagName("file");
        int len = resFiles.getLength();
        for (int i = 0; i < len; i++) {
            Element resElement = (Element) resFiles.item(i);
            String dir = mBookExtractDir + resElement.getAttribute("uri");
            boolean isEncrtyped = "true".equals(resElement.getAttribute("encrypt"));
            resources.put(dir.toLowerCase(), new Resource(dir, isEncrtyped));
            LogM.d("files.." + dir + "..." + isEncrtyped);
        }
        mBookInfo.setResources(resources);
    }

    /**
     * Does nothing when readContainer failed (mObfPath null) or the OPF file is missing or
     * unparsable, which leaves the chapters null.
     */
    private void readChapterSpine(String key) {
        if (mObfPath != null) {
            File obfFile = new File(mObfPath);
            if (!obfFile.exists()) {
                LogM.d(mObfPath + "..missing");
                return;
            }
            Document doc = buildDocumnet(mObfPath);
            if (doc == null) {
                return;
            }

            // Manifest hrefs are relative to the OPF file's own directory, so OPS/content.opf with
            // href Text/c1.html gives the extract directory plus OPS/Text/c1.html.
            String contentPath = obfFile.getParent() + File.separator;

            // 解析manifest中的所有item
            HashMap<String, String> idPathMap = new HashMap<String, String>();
            Element manifest = (Element) doc.getDocumentElement().getElementsByTagName("manifest").item(0);
            NodeList items = manifest.getElementsByTagName("item");
            int len = items.getLength();
            for (int i = 0; i < len; i++) {
                Element resElement = (Element) items.item(i);
                String id = resElement.getAttribute("id");
                String href = contentPath + resElement.getAttribute("href");
                idPathMap.put(id, href);
                String media_type = resElement.getAttribute("media-type");
                // Stylesheets are decrypted in place while the manifest is read, before any
                // chapter is rendered.
                if (media_type.equalsIgnoreCase("text/css")) {
                    decodeCSS(href, key);
                }
            }

            // 解析spine中的所有的itemref
            ArrayList<ChapterSpine> chapters = new ArrayList<ChapterSpine>();
            Element spine = (Element) doc.getDocumentElement().getElementsByTagName("spine").item(0);
            // The spine's toc attribute names a manifest id, and that id's path becomes the NCX
            // file for readNavigationPoint, or null if absent.
            mNcxPath = idPathMap.get(spine.getAttribute("toc"));
            NodeList itemRefs = spine.getElementsByTagName("itemref");
            int refLen = itemRefs.getLength();
            // Chapters keep spine order; an itemref whose idref is not in the manifest is dropped,
            // so chapter indexes can differ from itemref positions.
            for (int i = 0; i < refLen; i++) {
                Element itemRefElement = (Element) itemRefs.item(i);
                String idRef = itemRefElement.getAttribute("idref");
                String path = idPathMap.get(idRef);
                LogM.d("spine..itemref=" + idRef + "..path=" + path);
                if (path != null) {
                    chapters.add(new ChapterSpine(path));
                }
            }

            mBookInfo.setChapters(chapters);
        }
    }

    /**
     * 解析目录文件
     */
    public void readNavigationPoint() {
        // Needs mNcxPath from readChapterSpine; when it is null, missing or unparsable, the
        // navigations stay null.
        if (mNcxPath != null) {
            File ncxFile = new File(mNcxPath);
            if (!ncxFile.exists()) {
                LogM.e(mNcxPath + "..missing");
                return;
            }
            ArrayList<NavigationPoint> navigations = new ArrayList<NavigationPoint>();

            Document doc = buildDocumnet(mNcxPath);
            if (doc == null) {
                return;
            }

            String contentPath = ncxFile.getParent() + File.separator;
            // getElementsByTagName matches descendants at any depth, so nested navPoints are
            // flattened into one list in document order.
            NodeList navPoints = ((Element) doc.getDocumentElement().getElementsByTagName("navMap").item(0))
                    .getElementsByTagName("navPoint");
            int len = navPoints.getLength();
            for (int i = 0; i < len; i++) {
                // Entries that fail to parse come back null and are skipped.
                NavigationPoint navp = getNavigationPoint((Element) navPoints.item(i), contentPath);
                if (navp != null) {
                    navigations.add(navp);
                }
            }

            // 因为部分书中一个页面中有多个目录，此处判断是否为目录，如果为目录，则将mIsCatalog变量设置为true，否则为false
            for (int i = 0; i < navigations.size() - 1; i++) {
                // In a run of consecutive entries pointing at the same page, every entry after the
                // first gets mIsCatalog false. For example, a.html#1, a.html#2, b.html gives true,
                // false, true.
                NavigationPoint navigationPoint = navigations.get(i);
                NavigationPoint navigationPointNext = navigations.get(i + 1);
                if (navigationPoint.mShortSrc.equals(navigationPointNext.mShortSrc)) {
                    navigationPointNext.mIsCatalog = false;
                }
            }
            mBookInfo.setNavigations(navigations);
        }
    }

    /**
     * Returns null instead of throwing when the navPoint lacks a text or content element or the
     * text has no child node.
     */
    private NavigationPoint getNavigationPoint(Element navElement, String contentPath) {
        NavigationPoint point = null;
        try {
            String label = ((Element) navElement.getElementsByTagName("text").item(0)).getFirstChild()
                    .getNodeValue();

            // The full target keeps its anchor and is joined to the NCX file's directory.
            String fullsrc = contentPath
                    + ((Element) navElement.getElementsByTagName("content").item(0)).getAttribute("src");// 章节中锚点src

            String src = ((Element) navElement.getElementsByTagName("content").item(0)).getAttribute("src");// ncxFile中锚点src
            // Cuts at the last '#', so "Text/c1.html#s2" becomes "Text/c1.html"; a src with no '#'
            // stays as it is.
            int sharp = src.lastIndexOf("#");
            if (sharp != -1) {
                src = src.substring(0, sharp);
            }

            point = new NavigationPoint(label, fullsrc, src);
        } catch (Exception e) {
            return point;
        }
        return point;
    }

    /**
     * Returns null on any configuration, parse or I/O error, so callers test for null.
     */
    private Document buildDocumnet(String xmlPath) {
        Document doc = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 不加载外部实体
            disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            // Entity references are left as nodes rather than replaced by their text.
            factory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = factory.newDocumentBuilder();

            InputStream is = new FileInputStream(xmlPath);
            try {
                doc = docBuilder.parse(is);
            } finally {
                is.close();
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return doc;
    }

    /**
     * Lets a parser that lacks a feature name still be built, with that feature simply not set.
     */
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            // 解析器不支持该特性时忽略
        }
    }

    /**
     * Posts msg as the message obj with what set to MSG_ID_TO_HANDLER; without a Handler nothing
     * is sent.
     */
    private void sendMessageToHandler(String msg) {
        if (mMessageHandler != null) {
            mMessageHandler.obtainMessage(MSG_ID_TO_HANDLER, msg).sendToTarget();
        }
    }

    public BookInfo getBookInfo() {
        return mBookInfo;
    }

    public void setMessageHandler(Handler messageHandler) {
        this.mMessageHandler = messageHandler;
    }

    /**
     * Writes each chapter's page counts as a JSON array in spine order to the ".cache" file, for
     * example [{"pnc":12,"pnb":0,"pnt":200},{"pnc":8,"pnb":12,"pnt":200}]. With no chapters
     * nothing is written and any older file stays.
     */
    public static void serializeChaptersPageCount(BookInfo bookinfo) {
        File cpcFile = new File(bookinfo.getBookDir() + ".cache");// 此章节缓存文件
        StringBuilder sb = new StringBuilder();
        ArrayList<ChapterSpine> chapters = bookinfo.getChapters();
        LogM.d("serializeChaptersPageCount()\n" + sb.toString());
        if (!chapters.isEmpty()) {
            sb.append("[");
            int len = chapters.size();
            for (int i = 0; i < len; i++) {
                ChapterSpine chapter = chapters.get(i);
                sb.append(chapter.toJsonString());
                if (i != len - 1) {
                    sb.append(",");
                }
            }
            sb.append("]");
            DangdangFileManager.writeStringToFile(sb.toString(), cpcFile);
            LogM.d("serializeChaptersPageCount()\n" + sb.toString());
        }
    }

    /**
     * Restores counts only when the cached array length equals the current chapter count, matching
     * entries to chapters by index; missing keys read as 0.
     */
    public static void unserializeChaptersPageCount(BookInfo bookinfo) {
        boolean isSuccFetchCache = false;

        File cpcFile = new File(bookinfo.getBookDir() + ".cache");
        String cpcStr = DangdangFileManager.getStringFromFile(cpcFile);
        if (cpcStr == null) {
            bookinfo.setCachedPageCount(isSuccFetchCache);
            return;
        }
        try {
            JSONArray cpcJsonArray = new JSONArray(cpcStr);
            if (cpcJsonArray != null) {
                int cpcLen = cpcJsonArray.length();
                ArrayList<ChapterSpine> chapters = bookinfo.getChapters();
                // safe check
                if (chapters != null && cpcLen == chapters.size()) {
                    for (int i = 0; i < cpcLen; i++) {
                        JSONObject json = (JSONObject) cpcJsonArray.get(i);

                        ChapterSpine chapter = chapters.get(i);
                        chapter.mPageNumberCurrentChapter = json.optInt("pnc");
                        chapter.mPageNumberBeforeThisChapter = json.optInt("pnb");
                        chapter.mPageNumberTotalBook = json.optInt("pnt");

                        // The flag is recomputed for each entry, so the stored result depends only
                        // on the last chapter's total being above 0; an empty or mismatched array
                        // gives false.
                        if (chapter.mPageNumberTotalBook > 0)
                            isSuccFetchCache = true;
                        else
                            isSuccFetchCache = false;
                    }
                }
            }
        } catch (Exception e) {
            LogM.e("ERROR", "\t unserializeChaptersPageCount()\n" + e.toString());
        }
        bookinfo.setCachedPageCount(isSuccFetchCache);
    }

}
