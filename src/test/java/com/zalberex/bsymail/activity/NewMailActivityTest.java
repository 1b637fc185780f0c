/*
 * Tests NewMailActivity, the compose screen, reached from the main screen's new-mail button or
 * from a mail detail's reply, reply-all and forward items. Before each test the server restarts
 * and the first stub user logs in, so main is a fresh MainActivity. compose runs the opening
 * action, builds the screen from the intent MainActivity started and waits until the signature has
 * been loaded into the content. A send is verified by logging in as a recipient or sender through
 * the HTTP API and reading the newest mail in a folder.
 */
package com.zalberex.bsymail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberex.bsymail.R;
import com.zalberex.bsymail.StubServer;
import com.zalberex.bsymail.common.enumerate.Tag;
import com.zalberex.kit.AutoCompleteTV;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewMailActivityTest {

    private MainActivity main;

    @Before
    public void server() throws Exception {
        StubServer.restart();
        main = StubServer.openMain("amy.chen@mail.example", "amy12345").get();
    }

    @AfterClass
    public static void stop() {
        StubServer.stop();
    }

    /**
     * Opens the compose screen the way the given start leaves it, signature loaded and fields
     * prefilled.
     */
    private NewMailActivity compose(Runnable start) throws Exception {
        start.run();
        // Idling lets the action's start of NewMailActivity be recorded before started() looks for
        // its intent.
        shadowOf(Looper.getMainLooper()).idle();
        final NewMailActivity mail = Robolectric.buildActivity(NewMailActivity.class,
                StubServer.started(main, NewMailActivity.class)).setup().windowFocusChanged(true).get();
        // The content field's signature text is the sign that loading is done; 300 ms more of
        // looper clock then runs anything posted with a delay.
        StubServer.idleUntil(() -> field(mail, R.id.editContent).contains("BSY 業務部"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return mail;
    }

    private NewMailActivity fromDetail(final int menuItem) throws Exception {
        final ListView mails = main.findViewById(R.id.listMail);
        // Row 0's mail opens in the detail fragment; the wait is for that fragment, found by its
        // tag, and an empty queue before the menu item is clicked.
        mails.performItemClick(mails.getAdapter().getView(0, null, mails), 0, 0);
        StubServer.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(Tag.MailDetail.toString()) != null
                && main.queueProcess.isEmpty());
        return compose(() -> shadowOf(main).clickMenuItem(menuItem));
    }

    private static String field(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Types into a chip field, the caret after the text.
     */
    private static void type(AutoCompleteTV field, String text) {
        // The field gets focus first and the caret goes after the text, the state a user's typing
        // leaves.
        field.requestFocus();
        field.setText(text);
        field.setSelection(text.length());
    }

    private static AutoCompleteTV chips(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * The newest mail in a user's folder, read in full from the server.
     */
    private static JSONObject newest(String email, String password, int folder) throws Exception {
        // Logs in as that user for a fresh key, takes the first id from page 0 sorted newest
        // first, then fetches that mail in full.
        String key = StubServer.key(email, password);
        String id = new JSONObject(StubServer.call("GET", "/mobile/listUserEmailsByFolderId?folderId=" + folder
                + "&searchField=all&sort=sentDate,desc&page=0&searchPhrase=", key, null))
                .getJSONArray("content").getJSONObject(0).getString("id");
        return new JSONObject(StubServer.call("GET", "/mobile/getEmailById?id=" + id, key, null));
    }

    private static void send(final NewMailActivity mail) throws Exception {
        // The send item is clicked and the screen's finishing is what the tests wait for before
        // reading the server.
        shadowOf(mail).clickMenuItem(R.id.menu_send);
        StubServer.idleUntil(mail::isFinishing);
    }

    @Test
    public void sendsANewMailToTheRecipientsInbox() throws Exception {
        NewMailActivity mail = compose(() -> main.findViewById(R.id.fabNewMail).performClick());
        type(chips(mail, R.id.editTo), "ben.lin@corp-one.example");
        ((EditText) mail.findViewById(R.id.editSubject)).setText("Test subject");
        ((EditText) mail.findViewById(R.id.editContent)).getText().insert(0, "Hello <Ben>");
        send(mail);
        JSONObject received = newest("ben.lin@corp-one.example", "ben12345", 2);
        assertEquals("Test subject", received.getString("subject"));
        assertEquals("amy.chen@mail.example", received.getString("sender"));
        assertTrue(received.getString("htmlContent").startsWith("Hello &lt;Ben&gt;<br><br>Amy Chen<br>BSY 業務部"));
        // The sender's folder id 5 must hold the same subject.
        assertEquals("Test subject", newest("amy.chen@mail.example", "amy12345", 5).getString("subject"));
    }

    @Test
    public void replyAllPrefillsEveryoneButTheUser() throws Exception {
        NewMailActivity mail = fromDetail(R.id.menu_reply_all);
        // Reply-all puts the other addresses in To, comma-joined and without the user, and the
        // original Cc in Cc.
        assertEquals("ben.lin@corp-one.example,carol.wu@division-b.example", chips(mail, R.id.editTo).getEmails());
        assertEquals("dave@partner.example", chips(mail, R.id.editCc).getEmails());
        assertEquals("RE: 季度報表 (1)", field(mail, R.id.editSubject));
    }

    @Test
    public void replyQuotesTheOriginalToItsSender() throws Exception {
        NewMailActivity mail = fromDetail(R.id.menu_reply);
        assertEquals("ben.lin@corp-one.example", chips(mail, R.id.editTo).getEmails());
        assertEquals("", chips(mail, R.id.editCc).getEmails());
        send(mail);
        JSONObject received = newest("ben.lin@corp-one.example", "ben12345", 2);
        assertEquals("RE: 季度報表 (1)", received.getString("subject"));
        // The sent reply's body must contain text from the quoted original.
        assertTrue(received.getString("htmlContent").contains("編號 1"));
    }

    @Test
    public void forwardCarriesTheAttachments() throws Exception {
        NewMailActivity mail = fromDetail(R.id.menu_forward);
        assertEquals("FW: 季度報表 (1)", field(mail, R.id.editSubject));
        // Both attachments of the original are listed before sending; the names checked after
        // sending include '#' and '&', so they must arrive unchanged.
        assertEquals(2, ((RecyclerView) mail.findViewById(R.id.recycleList)).getAdapter().getItemCount());
        type(chips(mail, R.id.editTo), "carol.wu@division-b.example");
        send(mail);
        JSONArray files = newest("carol.wu@division-b.example", "carol123", 2).getJSONArray("mailAttachments");
        assertEquals("report-1.txt", files.getJSONObject(0).getString("fileName"));
        assertEquals("summary #1 & notes.pdf", files.getJSONObject(1).getString("fileName"));
    }

    private void attach(NewMailActivity mail, File file) throws Exception {
        shadowOf(mail).clickMenuItem(R.id.menu_attach);
        // Attaching must ask for ACTION_GET_CONTENT; the picked file's Uri is fed back as the
        // result.
        Intent pick = shadowOf(mail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        final RecyclerView rows = mail.findViewById(R.id.recycleList);
        final int before = rows.getAdapter().getItemCount();
        shadowOf(mail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // before is read first so the wait is for exactly one more row and an empty queue.
        StubServer.idleUntil(() -> rows.getAdapter().getItemCount() == before + 1 && mail.queueProcess.isEmpty());
    }

    @Test
    public void attachesFilesAndRemovesOne() throws Exception {
        NewMailActivity mail = compose(() -> main.findViewById(R.id.fabNewMail).performClick());
        // A small text file and a 400 by 300 PNG, both written to temp files.
        File text = File.createTempFile("notes", ".txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("meeting notes".getBytes("UTF-8"));
        }
        File picture = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        attach(mail, text);
        attach(mail, picture);
        RecyclerView rows = mail.findViewById(R.id.recycleList);
        // Measuring and laying out makes the RecyclerView create its child views; without it
        // getChildAt would find none to read.
        rows.measure(0, 0);
        rows.layout(0, 0, 400, 400);
        assertEquals(text.getName(), ((TextView) rows.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        // The picture goes up as its compressed JPEG copy.
        assertTrue(((TextView) rows.getChildAt(1).findViewById(R.id.txtName)).getText().toString().endsWith(".jpg"));
        // Removing row 0 drops the text file; only the picture is sent.
        rows.getChildAt(0).findViewById(R.id.imgDelete).performClick();
        assertEquals(1, rows.getAdapter().getItemCount());

        type(chips(mail, R.id.editTo), "ben.lin@corp-one.example");
        send(mail);
        JSONArray files = newest("ben.lin@corp-one.example", "ben12345", 2).getJSONArray("mailAttachments");
        assertEquals(1, files.length());
        // The single attachment on the server has the extension jpg.
        assertEquals("jpg", files.getJSONObject(0).getString("extension"));
    }

    @Test
    public void aSuggestionBecomesAChip() throws Exception {
        NewMailActivity mail = compose(() -> main.findViewById(R.id.fabNewMail).performClick());
        final AutoCompleteTV to = chips(mail, R.id.editTo);
        type(to, "car");
        // The last letter goes in as an insertion at the caret, as a keystroke would, rather than
        // through setText; the wait is for exactly one suggestion.
        to.getText().insert(to.getSelectionEnd(), "o");
        StubServer.idleUntil(() -> to.getAdapter().getCount() == 1);
        to.showDropDown();
        // The drop-down's ListView comes from the latest ListPopupWindow, and clicking its first
        // row must turn the suggestion into the address.
        ListView suggestions = shadowOf(mail.getApplication()).getLatestListPopupWindow().getListView();
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        assertEquals("carol.wu@division-b.example", to.getEmails());
    }

    @Test
    public void refusesToSendWithoutAValidRecipient() throws Exception {
        NewMailActivity mail = compose(() -> main.findViewById(R.id.fabNewMail).performClick());
        shadowOf(mail).clickMenuItem(R.id.menu_send);
        // An empty To field gives the value_null_check error.
        assertEquals(mail.getString(R.string.value_null_check), chips(mail, R.id.editTo).getError().toString());
        type(chips(mail, R.id.editTo), "not-an-address");
        // Text that is not an address yields null from getEmails; sending then sets the error
        // below, leaves the screen open and queues nothing.
        assertNull(chips(mail, R.id.editTo).getEmails());
        shadowOf(mail).clickMenuItem(R.id.menu_send);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mail.isFinishing());
        assertEquals("Email格式有誤，請確認", chips(mail, R.id.editTo).getError().toString());
        assertTrue(mail.queueProcess.isEmpty());
    }

    @Test
    public void cuttingEveryChipEmptiesTheField() throws Exception {
        NewMailActivity mail = fromDetail(R.id.menu_reply_all);
        AutoCompleteTV to = chips(mail, R.id.editTo);
        to.selectAll();
        // Select all then cut must leave the field with no text at all.
        to.onTextContextMenuItem(android.R.id.cut);
        assertEquals("", field(mail, R.id.editTo));
    }

    @Test
    public void keepsTypedRecipientsAcrossARotation() throws Exception {
        main.findViewById(R.id.fabNewMail).performClick();
        // Built without compose, so nothing waits for the signature; recreate then rebuilds the
        // activity as a rotation would, and the typed text must survive.
        ActivityController<NewMailActivity> controller = Robolectric.buildActivity(NewMailActivity.class,
                StubServer.started(main, NewMailActivity.class)).setup();
        type(chips(controller.get(), R.id.editTo), "carol");
        controller.recreate();
        assertEquals("carol", field(controller.get(), R.id.editTo));
    }
}
