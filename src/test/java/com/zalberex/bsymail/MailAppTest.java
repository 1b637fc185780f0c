package com.zalberex.bsymail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;

import com.zalberex.bsymail.common.connection.DoPost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailAppTest {

    private Activity activity;
    private MailApp app;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = (MailApp) activity.getApplication();
    }

    @Test
    public void checksFieldsAndAddresses() {
        EditText edit = new EditText(activity);
        edit.setText("   ");
        assertFalse(app.checkEditValue(edit, activity));
        assertEquals(app.getString(R.string.value_null_check), edit.getError());
        edit.setText("x");
        assertTrue(app.checkEditValue(edit, activity));
        assertNull(edit.getError());

        edit.setText("amy.chen");
        assertFalse(app.checkMailFormat(edit, activity));
        assertEquals(app.getString(R.string.email_check), edit.getError());
        edit.setText("amy.chen@mail.example");
        assertTrue(app.checkMailFormat(edit, activity));
        assertTrue(app.checkMailFormat(edit));

        assertTrue(MailApp.isLetterOrDigit("abc123"));
        assertFalse(MailApp.isLetterOrDigit("abcdef"));
        assertFalse(MailApp.isLetterOrDigit("abc_12"));
        assertFalse(MailApp.isLetterOrDigit("ab1"));
    }

    @Test
    public void comparesDatesThreeMonthsApart() {
        assertTrue(MailApp.compareTwoDay("2026/01/31", "2026/04/30"));
        assertTrue(MailApp.compareTwoDay("2026/01/10", "2026/03/10"));
        assertFalse(MailApp.compareTwoDay("2026/01/01", "2026/04/02"));
        assertFalse(MailApp.compareTwoDay("not a date", "2026/04/02"));
    }

    @Test
    public void formatsTimesAndSizes() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 9);
        now.set(Calendar.MINUTE, 5);
        assertEquals("09:05", app.getTime(now.getTimeInMillis()));
        Calendar old = Calendar.getInstance();
        old.set(2020, Calendar.MARCH, 14, 15, 4, 5);
        assertEquals("2020/03/14", app.getTime(old.getTimeInMillis()));
        assertEquals("2020/03/14 15:04:05", app.getDate(old.getTimeInMillis()));
        Calendar thisYear = Calendar.getInstance();
        thisYear.set(Calendar.DAY_OF_MONTH, thisYear.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        assertTrue(app.getTime(thisYear.getTimeInMillis()).endsWith("日"));

        assertEquals("1024.00 Byte", app.calcFileSize(1024));
        assertEquals("1.50 KB", app.calcFileSize(1536));
        assertEquals("3.00 MB", app.calcFileSize(3 * 1024 * 1024));
    }

    @Test
    public void buildsJsonAndNamesTheLanguage() {
        assertEquals("{\"a\":\"1\"}", app.genJson("a", "1", "b", 2));
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.TAIWAN);
        try {
            assertEquals("zh-TW", app.getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void cropsACentredSquare() {
        Bitmap wide = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Bitmap square = MailApp.centerSquareScaleBitmap(wide, 300);
        assertEquals(300, square.getWidth());
        assertEquals(300, square.getHeight());
        Bitmap small = Bitmap.createBitmap(200, 600, Bitmap.Config.ARGB_8888);
        assertSame(small, MailApp.centerSquareScaleBitmap(small, 300));
        assertNull(MailApp.centerSquareScaleBitmap(null, 300));
        assertNull(MailApp.centerSquareScaleBitmap(wide, 0));
    }

    @Test
    public void addsAnImageEntryInTheAppFolder() {
        Uri uri = app.addImage(activity.getContentResolver(), 90, 640, 480);
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), MailApp.IMAGE_DIRECTORY_NAME).isDirectory());
        assertTrue(uri == null || uri.toString().startsWith("content://media/"));
    }

    @Test
    public void compressesAPictureToAJpeg() throws Exception {
        File png = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File jpg = DoPost.fileCompress(activity, png.getPath());
        assertTrue(jpg.getPath().endsWith(".jpg"));
        assertTrue(jpg.getParent().endsWith("tmpImages"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpg.getPath(), options);
        assertEquals(400, options.outWidth);
        byte[] bytes = java.nio.file.Files.readAllBytes(jpg.toPath());
        assertEquals(0xFFD8, ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }
}
