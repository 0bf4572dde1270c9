/*
 * Checks the attachment upload path end to end. A signed-in session posts two multipart uploads,
 * and the test then reads the attachFile rows straight from the exoa database. It compares the
 * stored file on disk with the bytes that were sent, and downloads both attachments again through
 * downloadfile. Each upload uses its own RecordID, taken from the clock, so rows left by earlier
 * runs don't match the queries; the files and rows are removed at the end.
 */
package com.mimelor.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mimelor.test.TestDatabase;
import com.mimelor.test.Web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

public class AttachmentIT {

    @Test
    public void uploadedFilesAreStoredAndDownloadedByteForByte() throws Exception {
        Web web = new Web();
        // Logging in sets the session cookie that this Web instance keeps, so the uploads that
        // follow run under id 7, which the owner check below expects.
        assertTrue(web.get("login.jsp?id=7&account=zhang").contains("signed in"));
        // The nanoTime value modulo 10^9 fits in an int, and record + 1 is at most 1000000000,
        // which still fits.
        int record = (int) (System.nanoTime() % 1000000000);
        byte[] text = "附件内容\n".getBytes("UTF-8");
        byte[] binary = new byte[20000];
        // Seed 1 makes the binary content the same on every run.
        new Random(1).nextBytes(binary);
        assertEquals(200, upload(web, record, "中文.txt", text, "第一个"));
        assertEquals(200, upload(web, record + 1, "b.bin", binary, "second"));

        String where = " from attachFile where ModuleID = 'Repository' and RecordID = ";
        assertEquals("中文.txt", TestDatabase.value("exoa", "select AttachName" + where + record));
        assertEquals("第一个", TestDatabase.value("exoa", "select Summary" + where + record));
        assertEquals("7", TestDatabase.value("exoa", "select owner" + where + record));
        assertEquals("txt", TestDatabase.value("exoa", "select AttachType" + where + record));
        String dir = TestDatabase.value("exoa", "select AttachDir" + where + (record + 1));
        // The message argument prints the stored path when the check fails.
        assertTrue(dir, dir.contains(File.separator + "AttachFiles" + File.separator + "Repository" + File.separator));
        assertArrayEquals(binary, Files.readAllBytes(new File(dir).toPath()));

        HttpURLConnection first = web.open("downloadfile?AttachID=" + TestDatabase.value("exoa", "select AttachID" + where + record));
        assertArrayEquals(text, Web.body(first));
        String disposition = first.getHeaderField("Content-Disposition");
        // The header arrives as ISO-8859-1 characters; turning them back into bytes and decoding
        // those as GBK recovers the Chinese name, so this holds only when the server writes the
        // name in GBK.
        assertEquals("attachment; filename=中文.txt", new String(disposition.getBytes("ISO-8859-1"), "GBK"));
        // A download request without an AttachID returns an empty body.
        assertEquals(0, Web.body(web.open("downloadfile")).length);
        assertArrayEquals(binary, Web.body(web.open("downloadfile?AttachID=" + TestDatabase.value("exoa", "select AttachID" + where + (record + 1)))));

        new File(dir).delete();
        new File(TestDatabase.value("exoa", "select AttachDir" + where + record)).delete();
        TestDatabase.execute("exoa", "delete" + where + record + " or RecordID = " + (record + 1));
    }

    /** Posts one file and the form fields FileName and Summary, all named in UTF-8. */
    private static int upload(Web web, int record, String name, byte[] content, String summary) throws Exception {
        // The whole body is built in memory with boundary XB: the file part first, then the
        // FileName and Summary parts, each followed by CRLF before the next delimiter and the
        // closing --XB--.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        body.write(content);
        body.write(("\r\n--XB\r\nContent-Disposition: form-data; name=\"FileName\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n"
                + name + "\r\n--XB\r\nContent-Disposition: form-data; name=\"Summary\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n"
                + summary + "\r\n--XB--\r\n").getBytes("UTF-8"));
        // TypeID carries the record number that the test later finds in RecordID.
        HttpURLConnection conn = web.open("UploadFile?TypeID=" + record);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=XB");
        OutputStream out = conn.getOutputStream();
        out.write(body.toByteArray());
        out.close();
        // The body is read before the status is taken; Web.body reads the error stream for codes
        // of 400 and above, so a failed upload shows up as its status code and does not throw.
        Web.body(conn);
        return conn.getResponseCode();
    }
}
