/*
 * Opens entry 134 in OpenedNewsEntryActivity against the stub news API, opens its comments
 * fragment and drives posting, replying and voting through the views. Results are read from the
 * fragment's adapter, from notices in the window, and from the stub server's own state (stored
 * comments, push registrations). Signing in is simulated by writing a token and a user name into
 * the authorization preferences before acting. openComments must run first, since it sets the
 * activity and fragment fields every other helper reads.
 */
package com.evvavel.noimd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvavel.noimd.activities.OpenedNewsEntryActivity;
import com.evvavel.noimd.adapters.CommentsAdapter;
import com.evvavel.noimd.db.NewsEntryRowCommentsSubsDBHelper;
import com.evvavel.noimd.fragments.CommentsFragment;
import com.evvavel.noimd.models.Comment;
import com.evvavel.noimd.models.NewsEntryRow;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The comments of an entry, and the rules for posting and voting.
 */
public class CommentsTest extends Harness {

    /**
     * Both set by openComments and read by every helper below.
     */
    private OpenedNewsEntryActivity activity;
    private CommentsFragment comments;

    private void signIn() {
        // commit() writes synchronously, so the next tap already sees the user as signed in.
        app.getSharedPreferences("com.evvavel.noimd.authorization", 0).edit()
                .putString("token", "t").putString("user_name", "Иван Читатель").commit();
    }

    /**
     * Opens entry 134 and taps its "comments" action.
     */
    private void openComments() {
        // Only the id is set; the activity loads the entry itself, and the menu tap waits until it
        // has.
        NewsEntryRow row = new NewsEntryRow();
        row.setIdentifier(134);
        Intent intent = new Intent(app, OpenedNewsEntryActivity.class).putExtra("news_entry_row", row);
        activity = Robolectric.buildActivity(OpenedNewsEntryActivity.class, intent).setup().get();
        waitFor(() -> activity.getCurrentFragment().getNewsEntry() != null);
        shadowOf(activity).clickMenuItem(R.id.open_comments);
        // The comments fragment is added by a pending transaction, so its tag appears only after
        // the looper runs.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_comments") != null);
        comments = (CommentsFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_comments");
        waitFor(() -> comments.getListAdapter() != null);
    }

    private CommentsAdapter adapter() {
        return (CommentsAdapter) comments.getListAdapter();
    }

    /**
     * The row of the comment at position as the list would draw it now.
     */
    private View row(int position) {
        // A null convertView forces a fresh row built from the adapter's current data, not a child
        // the list laid out earlier.
        return adapter().getView(position, null, comments.getListView());
    }

    private String body(int position) {
        return ((TextView) row(position).findViewById(R.id.body)).getText().toString();
    }

    private String count(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void send(String text) {
        ((EditText) comments.getView().findViewById(R.id.new_comment_edit_text)).setText(text);
        comments.getView().findViewById(R.id.send_comment_button).performClick();
    }

    private String decor() {
        // Idles first so a notice posted by the last tap is on screen before the texts are read.
        idleFor(50);
        return String.join("\n", texts(activity.getWindow().getDecorView()));
    }

    /**
     * The comments the stub server keeps for the entry.
     */
    private JsonArray serverComments(int id) throws Exception {
        // Read straight from the stub over HTTP, not through the app, so it shows what the server
        // stored.
        try (InputStreamReader in = new InputStreamReader(new URL(server.baseUrl() + "ru/news/" + id).openStream(),
                StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject().getAsJsonArray("comments");
        }
    }

    @Test
    public void commentsShowAndArePostedRepliedToAndVotedOn() throws Exception {
        signIn();
        openComments();
        // Four comments come with the entry's stub data.
        assertEquals(4, adapter().getCount());
        assertTrue(body(0).startsWith("1. Сергей"));
        assertTrue(body(1).contains("в ответ на 1. Сергей"));
        assertEquals("5", count(0, R.id.likes));
        assertEquals("1", count(0, R.id.dislikes));
        // Signed in, the name field is hidden.
        assertEquals(View.GONE, comments.getView().findViewById(R.id.user_name_wrapper).getVisibility());

        // Signed in, the first comment asks about subscribing; yes stores it and registers for push.
        send("Хороший закон");
        // The first comment of a signed-in user asks about subscribing before sending.
        AlertDialog subscribe = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        subscribe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> adapter().getCount() == 5);
        // The new comment takes the next number, 5, with the signed-in name.
        assertTrue(body(4).startsWith("5. Иван Читатель"));
        waitFor(() -> NewsEntryRowCommentsSubsDBHelper.getHelper(app).getRuntimeCommentsSubscrDao().idExists(134));
        // The device token must reach the stub together with news id "134".
        String token = app.getSharedPreferences("com.evvavel.noimd", 0).getString("push_registration_id", "");
        waitFor(() -> server.pushRegistrations().stream().anyMatch(r -> token.equals(r.get("device_token"))
                && "134".equals(r.get("news_id"))));

        // A reply names the comment it answers; subscribed now, nothing is asked.
        row(2).findViewById(R.id.reply).performClick();
        send("Суд уже высказался");
        waitFor(() -> adapter().getCount() == 6);
        // The same dialog object is still the latest, so no second question was asked.
        assertSame(subscribe, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(body(5).contains("в ответ на 3. Андрей"));
        // The stub stored the reply with the answered comment's number, 3.
        assertEquals(3, serverComments(134).get(5).getAsJsonObject().get("id_reply").getAsInt());

        // A vote goes to the server, and its counts show.
        row(0).findViewById(R.id.up_vote).performClick();
        // Likes go from 5 to 6 once the answer arrives.
        waitFor(() -> "6".equals(count(0, R.id.likes)));
        row(2).findViewById(R.id.down_vote).performClick();
        waitFor(() -> "3".equals(count(2, R.id.dislikes)));
    }

    @Test
    public void anAnonymousCommentNeedsANameAndOnesOwnCommentCantBeVotedOn() throws Exception {
        openComments();
        send("Без имени");
        // Without a name, a toast asks for one and nothing is sent.
        assertEquals(app.getString(R.string.write_comment), ShadowToast.getTextOfLatestToast());

        ((EditText) comments.getView().findViewById(R.id.user_name)).setText("Гость");
        send("С именем");
        waitFor(() -> adapter().getCount() == 5);
        assertTrue(body(4).startsWith("5. Гость"));
        JsonArray stored = serverComments(134);
        assertEquals(5, stored.size());
        assertEquals("С именем", stored.get(4).getAsJsonObject().get("text").getAsString());
        // An anonymous post registers nothing for push.
        assertTrue(server.pushRegistrations().isEmpty());

        // The comment posted here has id 0 on this device. The "sent" notice goes first.
        assertTrue(decor().contains(app.getString(R.string.message_is_sent)));
        // Moves the looper clock 5 s ahead so the "sent" notice passes before the vote notice is
        // looked for.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        row(4).findViewById(R.id.up_vote).performClick();
        assertTrue(decor().contains(app.getString(R.string.you_cant_vote_your_comment)));
    }

    @Test
    public void aCommentThatCannotBePostedSaysSoAndKeepsItsText() {
        openComments();
        // Stopped after the comments loaded, so only the post fails.
        server.setAvailable(false);
        String notice = app.getString(R.string.check_your_internet_connection);
        ((EditText) comments.getView().findViewById(R.id.user_name)).setText("Гость");
        send("Без связи");
        waitFor(() -> decor().contains(notice));
        // Cancelling the notice lets the second failure show it anew.
        Crouton.cancelAllCroutons();

        // Signed in, without subscribing.
        signIn();
        send("Без связи");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> decor().contains(notice));
        // Nothing was added, and the typed text is left in the field.
        assertEquals(4, adapter().getCount());
        assertEquals("Без связи", ((EditText) comments.getView().findViewById(R.id.new_comment_edit_text)).getText().toString());
    }

    @Test
    public void anAnswerAfterTheCommentsWereClosedIsDropped() throws Exception {
        openComments();
        ((EditText) comments.getView().findViewById(R.id.user_name)).setText("Гость");
        send("Ухожу");
        // Tapping the action again closes the comments while the post is still in flight.
        shadowOf(activity).clickMenuItem(R.id.open_comments);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertFalse(comments.isAdded());
        // Polls the stub with plain sleeps, not the looper, so the app's answer stays queued until
        // the fragment is gone; idleFor then delivers it, and Harness fails the test on any
        // failure off the main thread.
        while (serverComments(134).size() < 5) {
            Thread.sleep(10);
        }
        idleFor(100);
    }

    @Test
    public void onlyASignedInUserVotesAndOnlyOnce() {
        openComments();
        row(0).findViewById(R.id.up_vote).performClick();
        // Voting signed out only shows a notice asking to sign in.
        assertTrue(decor().contains(app.getString(R.string.first_you_need_to_authorize)));

        signIn();
        row(0).findViewById(R.id.up_vote).performClick();
        waitFor(() -> "6".equals(count(0, R.id.likes)));
        // The server counts one vote a user and comment; each answer replaces the count strings.
        Comment first = adapter().getComments().get(0);
        String likes = first.getLikes();
        row(0).findViewById(R.id.up_vote).performClick();
        waitFor(() -> first.getLikes() != likes);
        String dislikes = first.getDislikes();
        row(0).findViewById(R.id.down_vote).performClick();
        waitFor(() -> first.getDislikes() != dislikes);
        // A second up vote and a down vote by the same user leave the counts at 6 and 1.
        assertEquals("6", count(0, R.id.likes));
        assertEquals("1", count(0, R.id.dislikes));
    }
}
