/*
 * Collects a news submission (headline, text, tags, contact details and attached photos or videos)
 * and posts it as one multipart request. The chooser managers deliver picked media to
 * onImageChosen or onVideoChosen, which wrap each one in a Gallery and hand it to addPhoto.
 * addPhoto inserts it ahead of the trailing "ImageForAdding" entry that serves as the add tile in
 * the grid. The send menu item checks the required fields, locks orientation and shows a progress
 * dialog while Ion uploads, and resetData clears the form after a success. The list, chooser type
 * and pending file path go into instance state, so a chooser result that arrives after the
 * activity is recreated can still be submitted to a rebuilt manager.
 */
package com.evvavel.noimd.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ChosenVideo;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.kbeanie.imagechooser.api.VideoChooserListener;
import com.kbeanie.imagechooser.api.VideoChooserManager;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.FutureBuilder;
import com.koushikdutta.ion.builder.RequestBuilder;
import com.evvavel.noimd.R;
import com.evvavel.noimd.activities.MainActivity;
import com.evvavel.noimd.adapters.GridViewSendNewsCustomAdapter;
import com.evvavel.noimd.models.Gallery;
import com.evvavel.noimd.utils.ApiManager;
import com.evvavel.noimd.utils.ExpandableHeightGridView;
import com.evvavel.noimd.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;

public class SendNewsFragment extends Fragment implements ImageChooserListener, VideoChooserListener {

    public static final String TAG = "send_news_fragment";
    /**
     * Backs the gallery grid. Chosen media go in at index 0, so the "ImageForAdding" entry stays
     * last and real items occupy indices 0 to size-2.
     */
    private ArrayList<Gallery> galleryArrayList = new ArrayList<>();
    /**
     * Request code of the chooser most recently started (291, 292, 294 or 295); the reinitialize
     * helpers rebuild a manager with this same code.
     */
    private int chooserType;
    private ImageChooserManager imageChooserManager;
    private VideoChooserManager videoChooserManager;
    /**
     * Value returned by a chooser's choose(), passed back to reinitialize when a manager has to be
     * rebuilt.
     */
    private String filePath;
    protected PullToRefreshLayout mPullToRefreshLayout;
    private ProgressDialog progressDialog;
    private EditText caption;
    private EditText text;
    private EditText tags;
    private EditText name;
    private EditText surname;
    private EditText email;
    private EditText phoneNumber;
    /**
     * Fields that must be non-empty before sending; resetData also clears them. Their order
     * decides which empty field is reported first, and tags is the one input left out.
     */
    private ArrayList<EditText> obligatoryInformation;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds the inputs here; the grid is configured in onActivityCreated, after any saved
        // list has been restored.
        View v = inflater.inflate(R.layout.fragment_send_news, container, false);
        caption = (EditText) v.findViewById(R.id.headline);
        text = (EditText) v.findViewById(R.id.text);
        tags = (EditText) v.findViewById(R.id.tags_et);
        name = (EditText) v.findViewById(R.id.user_name);
        surname = (EditText) v.findViewById(R.id.surname);
        email = (EditText) v.findViewById(R.id.loginEditText);
        phoneNumber = (EditText) v.findViewById(R.id.phone);
        obligatoryInformation = new ArrayList<>();
        obligatoryInformation.add(caption);
        obligatoryInformation.add(text);
        obligatoryInformation.add(name);
        obligatoryInformation.add(surname);
        obligatoryInformation.add(email);
        obligatoryInformation.add(phoneNumber);

        return v;
    }

    /**
     * Runs after a successful upload. It empties every input and shrinks the list back to the lone
     * placeholder, then swaps in a fresh adapter without resetting the grid's listener or spacing.
     */
    private void resetData() {
        for (EditText text : obligatoryInformation) {
            text.setText("");
        }
        tags.setText("");
        galleryArrayList.clear();
        galleryArrayList.add(new Gallery("ImageForAdding", "", ""));
        // Clearing the path means a later reinitialize cannot reuse the previous pick's path.
        filePath = null;
        ExpandableHeightGridView galleryGridView = (ExpandableHeightGridView) getView().findViewById(R.id.gallery_grid_view);
        galleryGridView.setAdapter(new GridViewSendNewsCustomAdapter(getActivity(), galleryArrayList));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys that onActivityCreated reads, so chosen media and a pick under way survive
        // recreation.
        outState.putParcelableArrayList("uri_list",galleryArrayList);
        outState.putInt("chooser_type", chooserType);
        outState.putString("file_path", filePath);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(getResources().getColor(android.R.color.white));
        Utils.setInsetsForFragment(getActivity(), view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before any chooser is started, since captureVideo, pickVideo and the result
        // callbacks all use mPullToRefreshLayout.
        setUpPullToRefresh((ViewGroup) getView());
        if (savedInstanceState != null) {
            // The restored list replaces the field outright. The block below re-adds the
            // placeholder if it was not saved.
            galleryArrayList = savedInstanceState.getParcelableArrayList("uri_list");
            chooserType = savedInstanceState.getInt("chooser_type");
            filePath = savedInstanceState.getString("file_path");
        }

        // Makes sure a placeholder exists somewhere in the list. For example, [A, B] has no
        // placeholder at i=0, so at i=1 (the last index) one is appended to give [A, B, add]; at
        // i=2 the loop finds it and breaks.
        if (galleryArrayList.size() == 0) {
            galleryArrayList.add(new Gallery("ImageForAdding", "", ""));
        } else {
            for (int i=0; i < galleryArrayList.size(); i++ ) {
                if (galleryArrayList.get(i).getType().equals("ImageForAdding")) {
                    break;
                }
                else if (i == galleryArrayList.size() - 1) {
                    galleryArrayList.add(new Gallery("ImageForAdding", "", ""));
                }
            }
        }


        setHasOptionsMenu(true);
        // A null argument inserts nothing; this call only sets up the grid and its click listener
        // for the current list.
        addPhoto(null);

    }

    /**
     * Each call rebuilds the adapter and re-registers the click listener. That is why removing an
     * item can simply call addPhoto(null) to refresh the grid.
     */
    public void addPhoto(Gallery photo) {
        if (photo != null)
            galleryArrayList.add(0, photo);

        final ExpandableHeightGridView galleryGridView = (ExpandableHeightGridView) getView().findViewById(R.id.gallery_grid_view);
        galleryGridView.setExpanded(true);
        final GridViewSendNewsCustomAdapter gridViewSendNewsCustomAdapter = new GridViewSendNewsCustomAdapter(getActivity(), galleryArrayList);
        // On the UI thread runOnUiThread runs the runnable at once; from another thread it is
        // posted, and the setters below may run before the adapter is swapped.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                galleryGridView.setAdapter(gridViewSendNewsCustomAdapter);
            }
        });
        // Columns fit themselves to the gallery_width integer resource, and the vertical gap
        // matches the horizontal spare space calculateSpaceForGridView works out.
        galleryGridView.setNumColumns(GridView.AUTO_FIT);
        galleryGridView.setColumnWidth(getResources().getInteger(R.integer.gallery_width));
        galleryGridView.setVerticalSpacing(calculateSpaceForGridView());
        galleryGridView.setStretchMode(GridView.STRETCH_SPACING);

        galleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the last position, the placeholder, opens the media menu. Any other tap
                // deletes that item: with [A, B, add], tapping position 0 leaves [B, add].
                if (position == galleryArrayList.size() - 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(R.array.upload_video_photo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index into the R.array.upload_video_photo entries, so
                            // that array's order must match these four cases; any other index does
                            // nothing.
                            switch (which) {
                                case 0:
                                    takePicture();
                                    break;
                                case 1:
                                    captureVideo();
                                    break;
                                case 2:
                                    chooseImage();
                                    break;
                                case 3:
                                    pickVideo();
                                    break;
                                default:

                            }
                        }
                    });
                    builder.show();
                }
                else {
                    galleryArrayList.remove(position);
                    addPhoto(null);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates through the activity's inflater; the inflater argument is not used.
        getActivity().getMenuInflater().inflate(R.menu.menu_send_news, menu);
        MenuItem sendNewsItem = menu.findItem(R.id.action_send_news);
        if (sendNewsItem != null) {
            sendNewsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // check if all obligatory fields are filled
                    for (EditText editText: obligatoryInformation) {
                        // matches("") is true only for an empty string, so a field holding just
                        // spaces passes. The alert appends the field's hint to say which field is
                        // missing.
                        if (editText.getText().toString().matches("")) {
                            Crouton.makeText(getActivity(), getString(R.string.fill_this_field) + editText.getHint().toString(), Style.ALERT).show();
                            return false;
                        }
                    }
                    // Pins the current orientation so rotation does not recreate the activity
                    // mid-upload; the completion callback calls enableOrientation.
                    disableOrientation();
                    // Kept in the field, so onDestroy closes it while the request is in flight.
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle(getResources().getString(R.string.news_upload));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Stays indeterminate until the first upload progress callback switches it to
                    // megabyte counts.
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB) {
                        // The format shows progress and max as MB because onProgress divides byte
                        // counts by 1024 twice. setProgressNumberFormat is only available from
                        // Honeycomb on.
                        progressDialog.setProgressNumberFormat("%1d/%2d MB");
                    }
                    RequestBuilder<Builders.Any.F, Builders.Any.B, Builders.Any.M, Builders.Any.U> requestBuilder = Ion.with(getActivity())
                            .load("POST", ApiManager.API_URL + "ru/user-news");

                    requestBuilder.progressDialog(progressDialog);
                    // the last item is the "add" placeholder, so files are attached only if there is more than it
                    if (galleryArrayList.size() - 1 != 0) {
                        requestBuilder.uploadProgressHandler(new ProgressCallback() {
                            @Override
                            public void onProgress(long downloaded, long total) {
                                // onDestroy sets the field to null, so progress that arrives after
                                // teardown is ignored.
                                if (progressDialog == null) return;
                                progressDialog.setIndeterminate(false);
                                // For example, a total of 5,242,880 bytes gives max 5, and
                                // 2,621,440 bytes sent gives progress 2.
                                progressDialog.setMax((int)total/1024/1024);
                                Log.e("UPLOAD", downloaded + " / " + total);
                                progressDialog.setProgress((int)downloaded/1024/1024);
                            }
                        });

                        List<FilePart> parts = new ArrayList<>();
                        // Stops before the placeholder, and part names follow list indices: two
                        // media become file0 and file1.
                        for (int i=0; i<galleryArrayList.size() - 1; i++) {
                            try {
                                // A null path makes the File constructor throw. The catch reports
                                // it through ACRA and skips that item, leaving a gap in the file
                                // numbering.
                                File file = new File(galleryArrayList.get(i).getPath());
                                parts.add(new FilePart("file" + i, file));
                            }
                            catch (NullPointerException e) {
                                e.printStackTrace();
                                ACRA.getErrorReporter().handleException(e);
                            }

                        }

                        // The double cast turns List<FilePart> into List<Part>, because Java
                        // generics do not accept the subtype list directly.
                        requestBuilder.addMultipartParts((List<Part>) (List) parts);
                        requestBuilder.setMultipartParameter("filename", "filename");
                    }

                    // The text fields are sent whether or not files are attached; tags may be
                    // empty since it is not checked.
                    requestBuilder.setMultipartParameter("firstname", name.getText().toString());
                    requestBuilder.setMultipartParameter("lastname", surname.getText().toString());
                    requestBuilder.setMultipartParameter("email", email.getText().toString());
                    requestBuilder.setMultipartParameter("phone", phoneNumber.getText().toString());
                    requestBuilder.setMultipartParameter("title", caption.getText().toString());
                    requestBuilder.setMultipartParameter("tags", tags.getText().toString());
                    requestBuilder.setMultipartParameter("text", text.getText().toString());
                    ((FutureBuilder) requestBuilder).asString()
                            .setCallback(new FutureCallback<String>() {
                                @Override
                                public void onCompleted(Exception e, String result) {
                                    // Runs for both outcomes, so the dialog is closed and rotation
                                    // unlocked whether or not the request failed. After onDestroy
                                    // the fragment is detached and its dialog already closed.
                                    if (!isAdded()) return;
                                    progressDialog.cancel();
                                    enableOrientation();
                                    if (e != null) {
                                        // Every failure shows the same no-connection message, and
                                        // the form is kept so the user can send again.
                                        Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                                    } else {
                                        new AlertDialog.Builder(getActivity()).
                                                setMessage(R.string.news_sent).
                                                setPositiveButton("OK", null).
                                                show();
                                        Log.e("IONN", result);
                                        // Only a successful response resets the form.
                                        resetData();
                                    }
                                }
                            });

                    // Returning false leaves the click unconsumed.
                    return false;
                }
            });
        }
    }

    /**
     * SENSOR lets rotation follow the device again after the upload finishes.
     */
    private void enableOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Pins whichever of landscape or portrait the configuration reports at the moment of sending.
     */
    private void disableOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    /**
     * Spreads leftover row width evenly between images. For example, a 1080 px display at density
     * 3 loses 120 px for 40 dp, leaving 960; with gallery_width 300, three images fit, 60 px is
     * left over, and 60 / 2 gaps gives 30. If one image or none fits, it returns 0.
     */
    private int calculateSpaceForGridView() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth() - Utils.dpToPx(getActivity(), 40);
        int numberOfImgOnTheScreen = screenWidth / getResources().getInteger(R.integer.gallery_width);
        if (numberOfImgOnTheScreen > 1) {
            int allSpace = screenWidth - getResources().getInteger(R.integer.gallery_width) * numberOfImgOnTheScreen;
            return allSpace / (numberOfImgOnTheScreen - 1);
        }
        else {
            return 0;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The codes match the four chooser methods: 292 and 295 come from the video ones, 291 and
        // 294 from the image ones. If the manager is gone, for instance after recreation, it is
        // rebuilt from the saved chooserType and filePath before submit.
        if (resultCode == Activity.RESULT_OK && (requestCode == 292 || requestCode == 295)) {
            if (videoChooserManager == null) {
                reinitializeVideoChooser();
            }
            videoChooserManager.submit(requestCode, data);
        } else if (resultCode == Activity.RESULT_OK && (requestCode == 291 || requestCode == 294)) {
            if (imageChooserManager == null) {
                reinitializeImageChooser();
            }
            imageChooserManager.submit(requestCode, data);
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshLayout.setRefreshing(false);
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Closing the dialog here keeps it from outliving the fragment's window. Nulling it turns
        // later progress callbacks into no-ops.
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void chooseImage() {
        chooserType = 291;
        // Exceptions from choose() are only printed, so a failed start leaves chooserType changed
        // and shows the user nothing.
        imageChooserManager = new ImageChooserManager(this, 291, "myfolder", true);
        imageChooserManager.setImageChooserListener(this);
        try {
            filePath = imageChooserManager.choose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void takePicture() {
        chooserType = 294;
        // Stores chooserType before choose(), so onSaveInstanceState can record it while the
        // camera is open.
        imageChooserManager = new ImageChooserManager(this, 294, "NoiMd", true);
        imageChooserManager.setImageChooserListener(this);
        try {
            filePath = imageChooserManager.choose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void captureVideo() {
        chooserType = 292;
        videoChooserManager = new VideoChooserManager(this, 292, "NoiMd");
        videoChooserManager.setVideoChooserListener(this);
        try {
            filePath = videoChooserManager.choose();
            // The pull-to-refresh bar serves as a busy indicator until onVideoChosen, onError or
            // a cancelled result clears it.
            mPullToRefreshLayout.setRefreshing(true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pickVideo() {
        chooserType = 295;
        // Built without a folder name and its choose() result is not kept, so filePath holds
        // whatever value it had before.
        videoChooserManager = new VideoChooserManager(this, 295);
        videoChooserManager.setVideoChooserListener(this);
        try {
            videoChooserManager.choose();
            mPullToRefreshLayout.setRefreshing(true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageChosen(ChosenImage image) {
        Log.i(SendNewsFragment.TAG, "Image chosen: " + image.getFilePathOriginal());
        final Gallery gallery = new Gallery();
        gallery.setPath(image.getFilePathOriginal());
        gallery.setThumbnail(image.getFileThumbnailSmall());
        gallery.setType(image.getExtension());
        // The chooser may call from its own thread; the list and grid change on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addPhoto(gallery);
            }
        });
    }

    @Override
    public void onError(String reason) {
        // Shared by the image and video listeners, so it also runs for failed image picks.
        Log.i(SendNewsFragment.TAG, "Error: " + reason);
        ((MainActivity) getActivity()).setSupportProgressBarIndeterminate(false);
        // A failed video pick or capture ends the busy indicator, as a chosen one does.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshLayout.setRefreshing(false);
            }
        });
    }


    @Override
    public void onVideoChosen(ChosenVideo video) {
        // Builds the Gallery the same way as onImageChosen, then also ends the busy indicator
        // started by captureVideo or pickVideo.
        final Gallery gallery = new Gallery();
        gallery.setPath(video.getVideoFilePath());
        gallery.setThumbnail(video.getThumbnailSmallPath());
        gallery.setType(video.getExtension());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addPhoto(gallery);
                mPullToRefreshLayout.setRefreshing(false);
            }
        });
        Log.i(SendNewsFragment.TAG, "Video chosen: " + video.getVideoFilePath());
    }


    /**
     * The layout is inserted into the root view and disabled straight away, so pulling does
     * nothing; the fragment uses it only as a busy bar through setRefreshing. Any setup exception
     * is printed and swallowed.
     */
    protected void setUpPullToRefresh(final ViewGroup viewGroup) {
        try {
            // Create a PullToRefreshLayout
            mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());

            // Now setup the PullToRefreshLayout
            final ActionBarPullToRefresh.SetupWizard setupWizard = ActionBarPullToRefresh.from(getActivity())
                    // We need to insert the PullToRefreshLayout into the rootView
                    .insertLayoutInto(viewGroup)
                            // We need to mark the ListView and its Empty View as pullable
                    .theseChildrenArePullable(android.R.id.list, android.R.id.empty);
            setupWizard.setup(mPullToRefreshLayout);
            mPullToRefreshLayout.setEnabled(false);
            if (mPullToRefreshLayout != null) {
                mPullToRefreshLayout.setRefreshing(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the video manager with the saved request code and passes reinitialize the path
     * recorded when the pick started.
     */
    private void reinitializeVideoChooser() {
        videoChooserManager = new VideoChooserManager(this, chooserType, "NoiMd", true);
        videoChooserManager.setVideoChooserListener(this);
        videoChooserManager.reinitialize(filePath);
    }

    /**
     * Same as the video version but for images. It always uses the "NoiMd" folder, even for
     * chooser code 291.
     */
    private void reinitializeImageChooser() {
        imageChooserManager = new ImageChooserManager(this, chooserType, "NoiMd", true);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize(filePath);
    }
}
