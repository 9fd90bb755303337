/*
 * Shows one news entry in an OpenedNewsEntryFragment and shares it over Android Beam. The entry
 * comes from a "news_entry_row" parcelable, from a link whose third path segment is the numeric
 * id, or from an NDEF message, which handleBeamIntent turns into a fragment on top of the current
 * one. getCurrentFragment picks the fragment that Beam sends and that comment callbacks reach: the
 * first one when the back stack is empty, otherwise the one tagged with the top entry's name. The
 * up button navigates to the parent activity, rebuilding its task when needed.
 */
package com.evvavel.noimd.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.evvavel.noimd.R;
import com.evvavel.noimd.fragments.CommentsFragment;
import com.evvavel.noimd.fragments.OpenedNewsEntryFragment;
import com.evvavel.noimd.models.NewsEntry;
import com.evvavel.noimd.models.NewsEntryRow;
import com.evvavel.noimd.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.nio.charset.Charset;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class OpenedNewsEntryActivity extends ActionBarActivity implements
        CommentsFragment.CommentCallback {

    /**
     * Written as the ASCII record type of the Beam record whose payload is the current news id.
     */
    private static final String MIME_TYPE = "application/com.evvavel.noimd";

    /**
     * Stays null when the API level is below Ice Cream Sandwich or the device has no NFC adapter.
     * Its uses check for null.
     */
    private NfcAdapter mNfcAdapter;

    /**
     * The fragment added without a back stack entry. Later Beam fragments go on the back stack
     * instead of replacing this field.
     */
    private OpenedNewsEntryFragment openedNewsEntryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opened_news_entry);

        Utils.enableStatusBarTint(OpenedNewsEntryActivity.this, R.color.actionbar_background);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setupBeamNfc();
        }

        // After recreation the fragment manager already holds this fragment, so the lookup
        // prevents adding a second one.
        openedNewsEntryFragment = (OpenedNewsEntryFragment) getSupportFragmentManager().findFragmentByTag("fragment_opened_news_entry");
        // If neither the extra nor a link supplies an id and the row's identifier is 0, no
        // fragment is added below. A Beam intent is then handled after layout instead.
        NewsEntryRow newsEntryRow = new NewsEntryRow();
        if (getIntent().getParcelableExtra("news_entry_row") != null) {
            newsEntryRow = getIntent().getParcelableExtra("news_entry_row");
            // Extras are cleared after reading, so a recreated activity with the same intent does
            // not reload the row from them.
            getIntent().getExtras().clear();
        } else if (getIntent().getData() != null) {
            Uri data = getIntent().getData();
            // The id is the third path segment. For a path /a/b/42 the segments are [a, b, 42] and
            // 42 is parsed; Integer.valueOf throws on a non-numeric segment.
            newsEntryRow.setIdentifier(Integer.valueOf(data.getPathSegments().get(2)));
            //clear the intent extras
            if (getIntent().getExtras() != null) {
                getIntent().getExtras().clear();
            }
        }

        if (openedNewsEntryFragment == null && newsEntryRow.getIdentifier() != 0) {
            openedNewsEntryFragment = new OpenedNewsEntryFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("news_entry_row", newsEntryRow);
            openedNewsEntryFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.container, openedNewsEntryFragment, "fragment_opened_news_entry").commit();
        }

        getSupportActionBar().setIcon(R.drawable.logo_actionbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //handle a Beam intent once the content view is ready
        findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                handleBeamIntent(getIntent());
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupBeamNfc() {

        NfcAdapter.CreateNdefMessageCallback callback = new NfcAdapter.CreateNdefMessageCallback() {
            @Override
            public NdefMessage createNdefMessage(NfcEvent nfcEvent) {

                // A MIME-type record with an empty id and the current news id as ASCII payload.
                // The application record after it makes the receiving device open this package.
                NdefRecord mimeRecord = new NdefRecord(
                        NdefRecord.TNF_MIME_MEDIA,
                        MIME_TYPE.getBytes(Charset.forName("US-ASCII")),
                        new byte[0], getCurrentFragment().getNewsId().getBytes(Charset.forName("US-ASCII")));

                return new NdefMessage(new NdefRecord[]{
                        mimeRecord,
                        NdefRecord.createApplicationRecord("com.evvavel.noimd")
                });

            }
        };

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null) {
            // Register callback to set NDEF message
            mNfcAdapter.setNdefPushMessageCallback(callback, this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Beam deliveries to an already running instance go through the same handling as the
        // launch intent.
        handleBeamIntent(intent);
    }

    private void handleBeamIntent(Intent intent) {
        // Only ACTION_NDEF_DISCOVERED intents are handled. The first record of the first message
        // is read as the news id and parsed with Integer.decode, so "42" and "0x2A" both give 42.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage msg = (NdefMessage) rawMsgs[0];
            String newsId = new String(msg.getRecords()[0].getPayload());

            // The id is wrapped in a SimilarNewsEntry with an empty headline and passed under
            // "similar_news_entry_row", a different key from the one onCreate uses.
            NewsEntry.SimilarNewsEntry similarNewsEntry = new NewsEntry.SimilarNewsEntry();
            similarNewsEntry.setId(Integer.decode(newsId));
            similarNewsEntry.setHeadline("");

            OpenedNewsEntryFragment beamedNewsEntryFragment = new OpenedNewsEntryFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("similar_news_entry_row", similarNewsEntry);
            beamedNewsEntryFragment.setArguments(bundle);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);

            //clear the intent extras and action, so a recreated screen does not handle it again
            if (getIntent().getExtras() != null) {
                getIntent().replaceExtras((Bundle) null).setAction(null);
            }
            // With no fragment yet the new one is added without a back stack entry and becomes the
            // current one. Otherwise it replaces the current one under a time-based tag and entry
            // name, so Back returns to the previous entry and getCurrentFragment finds the new one.
            if (openedNewsEntryFragment == null) {
                openedNewsEntryFragment = beamedNewsEntryFragment;
                getSupportFragmentManager().beginTransaction().add(R.id.container, beamedNewsEntryFragment,
                        "fragment_opened_news_entry").commit();
            } else {
                String currentTime = Calendar.getInstance().getTimeInMillis() + "";
                getSupportFragmentManager().beginTransaction().replace(R.id.container, beamedNewsEntryFragment, currentTime)
                        .addToBackStack(currentTime).commit();
            }

        }

    }

    /**
     * Returns openedNewsEntryFragment while the back stack is empty, which may be null if no
     * fragment was added. Otherwise the top entry's name is used as a tag; for example, after two
     * Beams the entry at index 1 names the newest fragment.
     */
    public OpenedNewsEntryFragment getCurrentFragment() {
        //-1 because of 0-indexing
        int index = getSupportFragmentManager().getBackStackEntryCount() - 1;

        OpenedNewsEntryFragment fragment;
        if (index < 0) {
            fragment = openedNewsEntryFragment;
        } else {
            String tag = getSupportFragmentManager()
                    .getBackStackEntryAt(index).getName();
            fragment = (OpenedNewsEntryFragment) getSupportFragmentManager().findFragmentByTag(tag);
        }
        return fragment;
    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    @Override
    protected void onPause() {
        // Disable NFC foreground dispatch
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mNfcAdapter != null) {
                mNfcAdapter.disableForegroundDispatch(this);
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroyCommentFragment() {
        // Forwards the comment fragment's close event to whichever entry fragment is current.
        // Nothing happens when there is none.
        if (getCurrentFragment() != null) {
            getCurrentFragment().onDestroyCommentFragment();
        }
    }

    //handles the up button enabled in onCreate
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // When the parent must be recreated, a new task is started with the parent stack.
                // Otherwise the activity navigates up within its current task.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending Crouton messages so none are left queued for this screen after it is
        // destroyed.
        Crouton.cancelAllCroutons();
    }
}
