/*
 * Tests AttachFileDAO against the shipped configuration. Files are uploaded from streams or from a
 * multipart request, then found, updated, copied, zipped and deleted. A stream that throws must
 * leave neither a file on disk nor a record. Each test files its uploads under module DaoTest with
 * a nanoTime-based record number and deletes them at the end. A request built from Java proxies
 * stands in for a servlet container, and a last test checks that SequenceUtil counters continue
 * across instances.
 */
package com.mimelor.exoa.common.attachfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mimelor.common.OAConstant;
import com.mimelor.common.UserInfo;
import com.mimelor.exoa.common.attachfile.util.SequenceUtil;
import com.mimelor.test.TestDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs with the shipped config/exoa-config.xml: files go under config/AttachFiles. */
public class AttachFileDAOTest {

    /**
     * Every test attachment is filed under this module name.
     */
    private static final String MODULE = "DaoTest";

    @BeforeClass
    public static void bind() throws Exception {
        TestDatabase.bind(false);
    }

    @Test
    public void storedFilesAreFoundUpdatedCopiedZippedAndDeleted() throws Exception {
        AttachFileDAO dao = new AttachFileDAO();
        // Taking nanoTime modulo 1,000,000,000 keeps the value within int range before the cast
        // and gives a record number that differs between runs.
        int record = (int) (System.nanoTime() % 1000000000);
        AttachFileVO first = dao.uploadFile(new ByteArrayInputStream("first".getBytes()), "a.txt", MODULE, record, "7");
        AttachFileVO second = dao.uploadFile(new ByteArrayInputStream("second".getBytes()), "b.txt", MODULE, record, "7");
        // getAttachDir holds the stored file's full path, so reading it returns the uploaded
        // bytes.
        assertEquals("first", new String(Files.readAllBytes(new File(first.getAttachDir()).toPath())));

        AttachFileVO found = dao.findAttachFile(first.getAttachID());
        assertEquals("a.txt", found.getAttachName());
        assertEquals("txt", found.getAttachType());
        // The owner is the string passed as the last upload argument.
        assertEquals("7", found.getOwner());
        found.setSummary("摘要");
        assertEquals(1, dao.updateAttachFile(found));
        // Saving a record read back unchanged still reports one updated row.
        assertEquals(1, dao.updateAttachFile(dao.findAttachFile(first.getAttachID())));
        assertEquals("摘要", dao.findAttachFile(first.getAttachID()).getSummary());
        // The lookup by module and record returns both uploads as a Vector, which the zip step
        // reuses.
        Vector both = dao.findAttachFile(MODULE, record);
        assertEquals(2, both.size());
        assertTrue(dao.hasAttachFile(MODULE, record));

        File copy = File.createTempFile("copy", ".txt");
        // copyFile takes the source path and then the target path; the temp file already exists
        // and is overwritten with the source's bytes.
        dao.copyFile(second.getAttachDir(), copy.getPath());
        assertEquals("second", new String(Files.readAllBytes(copy.toPath())));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        AttachFileDAO.zipAttachFiles(both, zip);
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        int count = 0;
        for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
            // Zip entries are named after the attachment names, not the stored paths.
            assertTrue(entry.getName().equals("a.txt") || entry.getName().equals("b.txt"));
            count++;
        }
        assertEquals(2, count);

        assertEquals(1, dao.deleteAttachFile(first.getAttachID()));
        assertNull(dao.findAttachFile(first.getAttachID()));
        dao.deleteAttachFile(MODULE, record);
        assertFalse(dao.hasAttachFile(MODULE, record));
    }

    @Test
    public void everyFileOfAMultipartRequestIsStored() throws Exception {
        // The body uses boundary XB and holds one plain field and two file parts; the second
        // part's filename carries a Windows path.
        String body = "--XB\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n"
                + "--XB\r\nContent-Disposition: form-data; name=\"f1\"; filename=\"one.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n111\r\n"
                + "--XB\r\nContent-Disposition: form-data; name=\"f2\"; filename=\"C:\\docs\\two.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n2,2\r\n--XB--\r\n";
        AttachFileDAO dao = new AttachFileDAO();
        // ISO-8859-1 turns each character into one byte. initUpload takes the request, and
        // uploadFiles and getRequestFormParas then read what it parsed.
        dao.initUpload(null, multipart(body.getBytes("ISO-8859-1")), null);
        int record = (int) (System.nanoTime() % 1000000000);
        Vector stored = dao.uploadFiles(MODULE, record);
        assertEquals(2, stored.size());
        AttachFileVO two = dao.findAttachFile(((AttachFileVO) stored.get(1)).getAttachID());
        // Only the last path segment is kept as the name, and the type is the text after the dot.
        assertEquals("two.csv", two.getAttachName());
        assertEquals("csv", two.getAttachType());
        assertEquals("text/csv", two.getContentType());
        assertEquals("2,2", new String(Files.readAllBytes(new File(two.getAttachDir()).toPath())));
        // Fields without a filename are collected as form parameters rather than stored as files.
        assertEquals("hi", dao.getRequestFormParas().get("note"));
        dao.deleteAttachFile(MODULE, record);
    }

    @Test
    public void aStreamThatFailsIsReportedAndLeavesNoFile() throws Exception {
        AttachFileDAO dao = new AttachFileDAO();
        int record = (int) (System.nanoTime() % 1000000000);
        // Every read throws, so each upload fails on its first read.
        InputStream broken = new InputStream() {
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        File dir = new File(dao.getUploadPath(MODULE));
        // mkdirs lets the directory be walked even if nothing was uploaded to it before.
        dir.mkdirs();
        // This counts the regular files beneath the upload path before the failed uploads, so the
        // count afterwards shows that nothing was left behind.
        long files = Files.walk(dir.toPath()).filter(Files::isRegularFile).count();
        try {
            dao.uploadFile(broken, "c.txt", MODULE, record, "7");
            fail("a failed upload must not look stored");
        } catch (IOException expected) {
        }
        try {
            // The overload that also takes a group must fail the same way.
            dao.uploadFile(broken, "c.txt", MODULE, record, "7", "group");
            fail("a failed upload must not look stored");
        } catch (IOException expected) {
        }
        assertEquals(files, Files.walk(dir.toPath()).filter(Files::isRegularFile).count());
        assertFalse(dao.hasAttachFile(MODULE, record));
        // toString prints unset fields as null instead of throwing.
        assertTrue(new AttachFileVO().toString().contains("AttachName:null"));
    }

    @Test
    public void sequenceIdsIncreaseAcrossInstances() throws Exception {
        String name = "seq-" + System.nanoTime();
        SequenceUtil sequence = new SequenceUtil();
        assertEquals(1, sequence.getNextSeqId(name));
        assertEquals(2, sequence.getNextSeqId(name));
        // A new SequenceUtil continues at 3, so the count is held in the Counter table rather than
        // in the instance.
        assertEquals(3, new SequenceUtil().getNextSeqId(name));
        // The Counter row is removed by name so that each run's counter does not remain.
        TestDatabase.execute("exoa", "delete from Counter where name = '" + name + "'");
    }

    /** A signed-in multipart request carrying the given body. */
    private static HttpServletRequest multipart(final byte[] body) {
        // The signed-in user has id 7, the same owner string used by the direct uploads.
        final UserInfo user = new UserInfo();
        user.setId("7");
        final HttpSession session = (HttpSession) Proxy.newProxyInstance(AttachFileDAOTest.class.getClassLoader(),
                new Class[] { HttpSession.class },
                (proxy, method, args) -> OAConstant.SESSION_USER_KEY.equals(args == null ? null : args[0]) ? user : null);
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        final ServletInputStream stream = new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public boolean isFinished() {
                // The stream counts as finished once the byte array has nothing left to read.
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            // This is left empty; isReady always reports true.
            public void setReadListener(ReadListener listener) {
            }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(AttachFileDAOTest.class.getClassLoader(),
                new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    // Only the four methods below return values; every other call, headers and
                    // parameters included, returns null.
                    switch (method.getName()) {
                    case "getSession":
                        return session;
                    case "getContentType":
                        // This boundary must match the XB delimiters written into the body.
                        return "multipart/form-data; boundary=XB";
                    case "getContentLength":
                        // The length is the byte count of the body, boxed because the proxy
                        // handler returns Object.
                        return Integer.valueOf(body.length);
                    case "getInputStream":
                        return stream;
                    default:
                        return null;
                    }
                });
    }
}
