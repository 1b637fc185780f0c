/*
 * Shows one mail: sender and subject, recipient lists, the HTML body in a WebView, and a row for
 * each attachment whose button queues a download through the system DownloadManager. The mail
 * arrives as a serialized MailVo in the fragment arguments during onCreate, and the header views
 * are filled when the options menu is built. A save click enqueues a request and stores the
 * download id both in downloadFiles and as the button's view id. The broadcast receiver registered
 * in onCreate and removed in onDestroy uses that id to turn the button into a View button, which
 * opens the saved file with a MIME type from fileType.
 */
package com.zalberex.bsymail.fragment;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalberex.bsymail.R;
import com.zalberex.bsymail.activity.NewMailActivity;
import com.zalberex.bsymail.common.NonLockingScrollView;
import com.zalberex.bsymail.common.Preference;
import com.zalberex.bsymail.common.enumerate.Api;
import com.zalberex.bsymail.common.enumerate.Tag;
import com.zalberex.bsymail.fragment.common.AsyncFragment;
import com.zalberex.bsymail.model.AttachmentVo;
import com.zalberex.bsymail.model.MailVo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MailDetailFragment extends AsyncFragment {

    private MailVo mailDetailVo;
    private NonLockingScrollView main_panel;
    private ImageView show_details_open, show_details_close;
    private FrameLayout openedSubHeader;
    private LinearLayout closedSubHeader;
    private TextView subject, from_name, from_address, datetime, date, to, cc, addresses;
    private TableRow cc_row;
    private WebView webHtml;
    private LinearLayout attachments_layout;
    private File destinationDir;
    private DownloadManager downloadManager;
    /**
     * Maps each download id to the file it writes. It is filled on a save click and read when the
     * View button of a finished download is tapped.
     */
    private HashMap<Long, File> downloadFiles = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Attachments are saved to a folder under external storage named by a string resource. The
        // folder is created at the first save click, not here.
        destinationDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.download_file_folder));
        // The arguments must carry the mail under the Tag.Result key, because the later setText
        // calls use it without a null check.
        mailDetailVo = (MailVo) getArguments().getSerializable(Tag.Result.toString());
        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // Receives every download completion broadcast, not only this fragment's, and is paired
        // with the unregister in onDestroy.
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mail_detail, container, false);
        super.init(v);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_detail, menu);
        menu.setGroupVisible(R.id.main_menu_group, false);
        // The header views are filled here, so they show the mail's data only once the options
        // menu has been created.
        subject.setText(mailDetailVo.getSubject());
        from_name.setText(mailDetailVo.getSenderPersonal());
        from_address.setText(mailDetailVo.getSender());
        setComponentData();
        setWebView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Every action passes the whole mail, and only the Type value differs between reply,
        // reply-all and forward.
        Bundle args = new Bundle();
        args.putSerializable(Tag.Result.toString(), mailDetailVo);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home takes no action of its own, but it still counts as handled because handled
                // stays true.
                break;
            case R.id.menu_reply:
                args.putString(Tag.Type.toString(), Tag.CC.toString());
                toIntent(NewMailActivity.class, args);
                break;
            case R.id.menu_reply_all:
                args.putString(Tag.Type.toString(), Tag.CCAll.toString());
                toIntent(NewMailActivity.class, args);
                break;
            case R.id.menu_forward:
                args.putString(Tag.Type.toString(), Tag.FW.toString());
                toIntent(NewMailActivity.class, args);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Runs only while attached to an activity, since rows are inflated from it.
     */
    private void setComponentData() {
        if (getActivity() != null) {
            String[] to_array = null, cc_array = null;
            String separate = "", skipLine = "";
            SpannableStringBuilder addr = new SpannableStringBuilder();
            // A sent date of 0 means no date and leaves both fields blank. datetime keeps only the
            // part of the same formatted text that comes before its first space.
            date.setText(mailDetailVo.getSentDate() == 0 ? "" : mApp.getDate(mailDetailVo.getSentDate()));
            datetime.setText(mailDetailVo.getSentDate() == 0 ? "" : mApp.getDate(mailDetailVo.getSentDate()).split(" ")[0]);
            // An empty receiver or CC string leaves its array null, and that list is then skipped.
            if (!mailDetailVo.getReceivers().equals("")) {
                to_array = mailDetailVo.getReceivers().split(",");
            }
            if (!mailDetailVo.getCarbonCopy().equals("")) {
                cc_array = mailDetailVo.getCarbonCopy().split(",");
            }
            // A bold label starts the one-line summary in addresses, while the to and cc views
            // each get their own list with one address per line.
            SpannableString recivers = new SpannableString("收件者：");
            recivers.setSpan(new StyleSpan(Typeface.BOLD), 0, recivers.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            addr.append(recivers);
            addr.append(" ");
            if (to_array != null) {
                String to_address = "";
                // Example: receivers "a@x, b@y" and CC "c@z" give addresses as the label plus "
                // a@x,b@y,c@z", to as "a@x\nb@y" and cc as "c@z". separate is not reset before the
                // CC loop, so CC addresses continue the same comma list. skipLine is reset there,
                // so each view starts without a newline.
                for (String val : to_array) {
                    addr.append(separate + val.trim());
                    separate = ",";
                    to_address += skipLine + val.trim();
                    skipLine = "\n";
                }
                to.setText(to_address);
            }
            if (cc_array != null) {
                String cc_address = "";
                skipLine = "";
                for (String val : cc_array) {
                    addr.append(separate + val.trim());
                    separate = ",";
                    cc_address += skipLine + val.trim();
                    skipLine = "\n";
                }
                cc.setText(cc_address);
            } else {
                // With no CC, the whole CC row is hidden.
                cc_row.setVisibility(View.GONE);
            }
            addresses.setText(addr);
            final ArrayList<AttachmentVo> attachmentList = mailDetailVo.getMailAttachments();
            // Attachment rows are added only for a non-empty list; otherwise attachments_layout
            // keeps the visibility set by its layout.
            if (attachmentList != null && attachmentList.size() > 0) {
                attachments_layout.setVisibility(View.VISIBLE);
                for (int i = 0; i < attachmentList.size(); i++) {
                    // Copied into a final local so that each click listener reads the attachment
                    // of its own row.
                    final int finalI = i;
                    View v = LayoutInflater.from(getActivity()).inflate(R.layout.common_attachment, null);
                    TextView a_name = v.findViewById(R.id.attachment_name);
                    a_name.setText(attachmentList.get(i).getFileName());
                    TextView a_info = v.findViewById(R.id.attachment_info);
                    a_info.setText(mApp.calcFileSize(attachmentList.get(i).getFileSize()));
                    final Button saveBtn = v.findViewById(R.id.attachment_save);
                    saveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The query string holds the file's gridfs id and its URL-encoded
                            // name. The encoding keeps spaces or '&' in a name from breaking the
                            // parameters.
                            final String data = "id=" +
                                    attachmentList.get(finalI).getGridfsId() +
                                    "&assignedFileName=" +
                                    Uri.encode(attachmentList.get(finalI).getFileName());
                            if (!destinationDir.exists())
                                destinationDir.mkdirs();
                            // The debug flag resource picks the debug or release base URL.
                            Uri downloadUri = Uri.parse((mainActy.getResources().getBoolean(R.bool.debug) ? mainActy.getString(R.string.api_mail_debug) : mainActy.getString(R.string.api_mail)) + Api.DownloadGridFSFile + "?" + data);
                            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                            // getName drops any directory parts of the attachment name, and
                            // isInDestinationDir then rejects a name that still resolves outside
                            // the folder, such as "..". A rejected save does nothing.
                            File destinationFile = new File(destinationDir, new File(attachmentList.get(finalI).getFileName()).getName());
                            if (!isInDestinationDir(destinationFile))
                                return;
                            request.setDestinationUri(Uri.fromFile(destinationFile));
                            // These headers travel with the download request itself, because
                            // DownloadManager makes the HTTP call outside the app.
                            request.addRequestHeader("Server-Key", Preference.getInfo(mainActy, "ServerKey"));
                            request.addRequestHeader("Mobile-System", "ANDROID");
                            request.addRequestHeader("Package-Name", mainActy.getPackageName());
                            request.addRequestHeader("Version-Name", mApp.getVersion(mainActy, "name"));
                            request.addRequestHeader("Version-Code", mApp.getVersion(mainActy, "code"));
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            final long downloadId = downloadManager.enqueue(request);
                            // The download id becomes the button's view id so the receiver can find it
                            saveBtn.setId((int) downloadId);
                            // Recorded after enqueue, so both the receiver and the later View
                            // click can look up the destination by its id.
                            downloadFiles.put(downloadId, destinationFile);
                        }
                    });
                    attachments_layout.addView(v);
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the check. The
     * trailing separator stops a sibling folder whose name merely begins with this folder's name
     * from matching, and an IOException counts as outside.
     */
    private boolean isInDestinationDir(File file) {
        try {
            String base = destinationDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback value when the broadcast has no id extra.
            final long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The broadcast also comes for a failed or cancelled download: only a successful one
            // goes on.
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(completeDownloadId));
            boolean successful = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
            cursor.close();
            // Finds the button through the same int-narrowed download id that was set as its view
            // id on click. A view made again since then (after a rotation) has no such button.
            final Button saveBtn = getActivity().findViewById((int) completeDownloadId);
            if (!successful || saveBtn == null)
                return;
            // The same button switches from save to view: its text changes, and a click now opens
            // the file instead of downloading it again.
            saveBtn.setText(getResources().getString(R.string.view));
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    // The id captured from the broadcast is the key into downloadFiles, and the
                    // MIME type is chosen from the ending of the file path.
                    it.setDataAndType(Uri.fromFile(downloadFiles.get(completeDownloadId)), fileType(downloadFiles.get(completeDownloadId).toString()));
                    startActivity(it);
                }
            });
            Toast.makeText(context, getResources().getString(R.string.downloadSuccess), Toast.LENGTH_SHORT).show();
        }
    };

    private void setWebView() {
        WebSettings settings = webHtml.getSettings();
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        webHtml.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webHtml.setScrollbarFadingEnabled(false);
        // JavaScript stays off for the mail's HTML.
        webHtml.getSettings().setJavaScriptEnabled(false);
        webHtml.setWebViewClient(new MailWebViewClient());
        // The mail body loads as UTF-8 text/html data.
        webHtml.loadDataWithBaseURL(String.format("%s/%s/mail/", null, null), mailDetailVo.getHtmlContent(), "text/html", "UTF-8", null);
    }

    /**
     * Loads the URL itself and returns true, so links open inside this WebView rather than going
     * to another app.
     */
    private class MailWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Toast.makeText(getActivity(), "123", Toast.LENGTH_SHORT).show();
            view.loadUrl(url);
            return true;
        }
    }


    @Override
    protected void ResponseVo(Object obj, Api path) {

    }

    @Override
    protected void mOnClick(View view) {
        // The two icons swap the sub-header. Tapping show_details_open shows closedSubHeader and
        // hides openedSubHeader, and show_details_close does the reverse.
        switch (view.getId()) {
            case R.id.show_details_open:
                closedSubHeader.setVisibility(View.VISIBLE);
                openedSubHeader.setVisibility(View.GONE);
                break;
            case R.id.show_details_close:
                openedSubHeader.setVisibility(View.VISIBLE);
                closedSubHeader.setVisibility(View.GONE);
                break;
        }
    }

    public String fileType(String fName) {
        String type = "application/*";
        if (fName.endsWith("mpg")
                || fName.endsWith("mp4")) {
            type = "video/*";
        }
        if (fName.endsWith("mp3")) {
            type = "audio/*";
        }
        if (fName.endsWith("bmp") ||
                fName.endsWith("gif") ||
                fName.endsWith("jpg") ||
                fName.endsWith("png")) {
            type = "image/*";
        }
        if (fName.endsWith("txt") ||
                fName.endsWith("html")) {
            type = "text/*";
        }
        if (fName.endsWith("apk")) {
            type = "application/vnd.android.package-archive";
        }
        if (fName.endsWith("pdf")) {
            type = "application/pdf";
        }
        if (fName.endsWith("docx") ||
                fName.endsWith("doc")) {
            type = "application/msword";
        }
        if (fName.endsWith("xlsx") ||
                fName.endsWith("xls")) {
            type = "application/vnd.ms-excel";
        }
        if (fName.endsWith("pptx") ||
                fName.endsWith("ppt")) {
            type = "application/vnd.ms-powerpoint";
        }
        return type;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate.
        getActivity().unregisterReceiver(downloadReceiver);
    }
}
