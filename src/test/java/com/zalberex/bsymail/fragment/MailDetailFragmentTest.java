/*
 * Tests the mail detail screen opened from the main list against the stub server. It covers the
 * header fields, the cc and attachment rows, the collapsible header and marking a mail read on
 * return. It also covers saving attachments through the system DownloadManager. Before each test
 * the stub restarts and a fresh MainActivity is logged in. open clicks a list row and waits until
 * the detail fragment exists and the main activity's queueProcess is empty. end finishes a
 * download by hand: it sets the request's status on the shadow download manager, then sends the
 * completion broadcast.
 */
package com.zalberex.bsymail.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberex.bsymail.R;
import com.zalberex.bsymail.StubServer;
import com.zalberex.bsymail.activity.MainActivity;
import com.zalberex.bsymail.common.Preference;
import com.zalberex.bsymail.common.enumerate.Tag;
import com.zalberex.bsymail.model.FolderVo;
import com.zalberex.bsymail.model.MailVo;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MailDetailFragmentTest {

    private MainActivity main;
    /**
     * The main screen's mail list; rows are read by position in the order the stub returns them.
     */
    private ListView mails;

    @Before
    public void server() throws Exception {
        // Restarting per test keeps read flags and unread counts changed by one test from reaching
        // the next.
        StubServer.restart();
        main = StubServer.openMain("amy.chen@mail.example", "amy12345").get();
        mails = main.findViewById(R.id.listMail);
    }

    @AfterClass
    public static void stop() {
        // Stops the stub server once, after every test in the class.
        StubServer.stop();
    }

    private MailDetailFragment open(int position) throws Exception {
        // performItemClick needs a row view, so the adapter builds one; the position doubles as
        // the item id.
        mails.performItemClick(mails.getAdapter().getView(position, null, mails), position, position);
        // The fragment existing is not enough. queueProcess must also be empty, so the loaded mail
        // is on screen before anything is asserted.
        StubServer.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(Tag.MailDetail.toString()) != null
                && main.queueProcess.isEmpty());
        return (MailDetailFragment) main.getSupportFragmentManager().findFragmentByTag(Tag.MailDetail.toString());
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheMailAndReturnsToTheListWithItRead() throws Exception {
        final ListView folders = main.findViewById(R.id.listFolders);
        // Waits for 7 unread in the second folder, so that a later drop to 6 can be put down to
        // this mail being read.
        StubServer.idleUntil(() -> "7".equals(((FolderVo) folders.getAdapter().getItem(1)).getUnReadCount()));
        View page = open(0).getView();
        assertEquals("季度報表 (1)", text(page, R.id.subject));
        assertEquals("Ben Lin", text(page, R.id.from_name));
        assertEquals("ben.lin@corp-one.example", text(page, R.id.from_address));
        // Recipients are listed one per line.
        assertEquals("amy.chen@mail.example\ncarol.wu@division-b.example", text(page, R.id.to));
        assertEquals("dave@partner.example\namy.chen@mail.example", text(page, R.id.cc));
        assertEquals(View.VISIBLE, page.findViewById(R.id.cc_row).getVisibility());
        assertEquals(2, ((LinearLayout) page.findViewById(R.id.attachments_layout)).getChildCount());

        // The two buttons swap the header states: one shows openedSubHeader and hides
        // closedSubHeader, and the other shows closedSubHeader again.
        page.findViewById(R.id.show_details_close).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.openedSubHeader).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.closedSubHeader).getVisibility());
        page.findViewById(R.id.show_details_open).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.closedSubHeader).getVisibility());

        // Back pops the detail fragment and marks the mail read. The unread count falls from 7 to
        // 6, and the row's subject is drawn in Typeface.DEFAULT.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        StubServer.idleUntil(() -> "6".equals(((FolderVo) folders.getAdapter().getItem(1)).getUnReadCount()));
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        TextView subject = mails.getAdapter().getView(0, null, mails).findViewById(R.id.txtSubject);
        assertEquals(Typeface.DEFAULT, subject.getTypeface());
    }

    @Test
    public void hidesAnEmptyCcRow() throws Exception {
        // The second mail has neither cc nor attachments, so both rows are hidden rather than
        // shown empty.
        View page = open(1).getView();
        assertEquals(View.GONE, page.findViewById(R.id.cc_row).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.attachments_layout).getVisibility());
    }

    private static String header(ShadowDownloadManager.ShadowRequest request, String name) {
        // Linear search of the request headers; returns the first value with that name, or null.
        for (android.util.Pair<String, String> pair : request.getRequestHeaders()) {
            if (pair.first.equals(name)) {
                return pair.second;
            }
        }
        return null;
    }

    /**
     * Ends a download as the download manager would: its status, then the completion broadcast.
     */
    private void end(long id, int status) {
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // The status is set before the broadcast, so it is already in place when the app's
        // receiver handles the id.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(status);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void savesAnAttachmentThenViewsIt() throws Exception {
        View page = open(0).getView();
        LinearLayout attachments = page.findViewById(R.id.attachments_layout);
        Button save = attachments.getChildAt(0).findViewById(R.id.attachment_save);
        assertEquals("report-1.txt", text(attachments.getChildAt(0), R.id.attachment_name));
        // A size of 42 is shown with two decimals and the unit.
        assertEquals("42.00 Byte", text(attachments.getChildAt(0), R.id.attachment_info));
        save.performClick();

        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        assertEquals(1, downloads.getRequestCount());
        // The request is looked up by the save button's view id, which the test relies on being
        // the download id the app received.
        long id = save.getId();
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        Uri uri = request.getUri();
        // The request targets the server's file download endpoint with the file name as a query
        // parameter. It also sends the Server-Key saved in preferences and writes into a BsyMail
        // folder.
        assertEquals("/mobile/downloadGridFSFile", uri.getPath());
        assertEquals("report-1.txt", uri.getQueryParameter("assignedFileName"));
        assertEquals(Preference.getInfo(main, "ServerKey"), header(request, "Server-Key"));
        assertTrue(request.getDestination().getPath().endsWith("/BsyMail/report-1.txt"));
        // What the download manager would fetch with those headers.
        assertTrue(StubServer.call("GET", uri.getPath() + "?" + uri.getEncodedQuery(),
                header(request, "Server-Key"), null).startsWith("季度報表 附件內容"));

        end(id, DownloadManager.STATUS_SUCCESSFUL);
        // After a successful end, the button's label turns to the view string. The test waits for
        // that change rather than assuming it has already happened.
        StubServer.idleUntil(() -> save.getText().toString().equals(main.getString(R.string.view)));
        save.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/*", view.getType());
        assertNotNull(view.getData());

        // A name with spaces, '#' and '&' reaches the server whole; a failed download keeps Save.
        Button second = attachments.getChildAt(1).findViewById(R.id.attachment_save);
        second.performClick();
        ShadowDownloadManager.ShadowRequest failed = shadowOf(downloads.getRequest(second.getId()));
        // The parameter decodes back to the exact name, so '#' and '&' were encoded and did not
        // split the URI.
        assertEquals("summary #1 & notes.pdf", failed.getUri().getQueryParameter("assignedFileName"));
        end(second.getId(), DownloadManager.STATUS_FAILED);
        shadowOf(Looper.getMainLooper()).idle();
        // A failed download leaves the label on save, so the attachment can be saved again.
        assertEquals(main.getString(R.string.save), second.getText().toString());
    }

    @Test
    public void aDownloadEndingAfterTheMailWasReopenedKeepsItsPage() throws Exception {
        Button save = ((LinearLayout) open(0).getView().findViewById(R.id.attachments_layout)).getChildAt(0)
                .findViewById(R.id.attachment_save);
        save.performClick();
        long id = save.getId();
        // Back leaves the detail screen. Reopening builds a new page with new buttons while the
        // first download is still running.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        LinearLayout attachments = open(0).getView().findViewById(R.id.attachments_layout);
        // The download started from the earlier page ends now. The reopened page's button keeps
        // its save label, because the result does not carry over to the new page.
        end(id, DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.save), text(attachments.getChildAt(0), R.id.attachment_save));
    }
}
