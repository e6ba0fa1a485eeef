/*
 * Runs a voice enrollment screen. The user types a name and confirms a dialog, then an Enroll
 * object records and adapts, reporting back through the Ui callbacks, which this fragment posts to
 * the UI thread to switch between the user list, name entry, recording and adapting panels. The
 * static mEnroll and the static Enroll.session are shared by getUsers, isEnrolled and
 * displayUsers, which walk "user-iterator" and treat a user as enrolled when enrollment-count
 * equals req-enroll. In multiple mode the session opens in onCreateView; in single mode it opens
 * only after a name is confirmed. onDone stops recording, discards a user not yet adapted, and
 * tells the FragmentEventListener.
 */
package com.veldenia.reference.enrollfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.veldenia.speech.snsr.Snsr;
import com.veldenia.speech.snsr.SnsrRC;
import com.veldenia.speech.snsr.SnsrSession;

import java.io.IOException;
import java.util.ArrayList;

public class EnrollFragment extends Fragment implements Ui {

    private static final String TAG = "EnrollFragment";
    /**
     * In multiple mode this name is prefixed with lang and a hyphen, e.g.
     * "enUS-enrolled-all.snsr", and that one file holds every user.
     */
    private static String EnrollOutFile = "enrolled-all.snsr";
    /**
     * These are static defaults that onCreateView overwrites from the fragment arguments, so every
     * instance shares the last values read.
     */
    private static String enrollModel = "assets/models/udt-enUS.snsr";
    private static String lang = "enUS";
    private static String tssvModel = "text-dependent-3.4.2.ubm";
    /**
     * Replaced by the typed name when Done accepts it, and left as it is otherwise; onDone deletes
     * its underscore form from the session when adaptation has not finished.
     */
    private static String userName = "unique_user_name";
    // Blocks the background thread until the notification dialog has been dismissed
    Object lock = new Object();

    /**
     * In single mode each user gets a file named after them. In multiple mode all users go into
     * the shared lang-prefixed file.
     */
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTIPLE = 1;
    private int currentmode = MODE_MULTIPLE;

    /**
     * True while no enrollment is under way: it starts so, is cleared when recording starts, and
     * only onAdapted sets it again. While it is false, onDone treats the current user as
     * unfinished and deletes them.
     */
    boolean adapted = true;

    private LinearLayout enrollerlayout;
    private TextView guidance;
    private EditText userNameEditText;
    private TextView instructions;
    private ListView listview;
    private TextView tvattempts;
    private LinearLayout listlayout;
    private Button btnenroll;
    private Button btncancel;
    private TextView titleTv;
    private LayoutInflater inflater;

    /**
     * Static, so getModel and getUsers work without an instance; a new Enroll replaces it every
     * time enrollment starts.
     */
    static Enroll mEnroll;
    DataUpload mDataUpload;

    private ViewGroup fragmentView = null;

    FragmentEventListener listener;
    /**
     * Set when onAttach found no listener already supplied, so onDetach clears only a listener
     * this fragment looked up itself.
     */
    boolean clearListener;


    /**
     * The host implements this to learn that the screen has ended; finish is the only caller.
     */
    public interface FragmentEventListener {
        void onFragmentFinished(EnrollFragment enrollFragment);
    }


    // Add a notification window with instructions once the user has entered their name
    private TextView.OnEditorActionListener onEditorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Only the IME Done action is handled. Every other action returns false, so
                    // default editor handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String name = userNameEditText.getText().toString();
                        // Rejects an empty name. In multiple mode it also rejects a name already
                        // in the shared session; single mode skips that check. Only an accepted
                        // name replaces userName, so a rejected one is never deleted by onDone.
                        if (name.length() > 0 && !(currentmode == MODE_MULTIPLE &&
                                isEnrolled(name))) {
                            userName = name;
                            // hide keyboard
                            InputMethodManager imm = (InputMethodManager) textView.getContext().
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                            // Open the notification window
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Enrollment")
                                    .setMessage(
                                            "* You will be prompted to say <" + userName + "> " + "4 times to enroll.\n" +
                                                    "*  " + "Make sure you're in a quiet environment and speak clearly.\n" +
                                                    "* Press OK when you're ready to begin recording.\n")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Multiple mode keeps the shared file. Single mode
                                            // uses the name with spaces replaced, e.g. "Ann Lee"
                                            // becomes "Ann_Lee.snsr".
                                            String outputName = lang + "-" + EnrollOutFile;
                                            if (currentmode == MODE_SINGLE) {
                                                adapted = false;
                                                outputName = userName.replace(" ", "_") + ".snsr";
                                            }
                                            mEnroll = new Enroll(EnrollFragment.this, getActivity(),
                                                    userName, enrollModel, outputName, lang);

                                            // Only single mode opens a session here; multiple mode
                                            // already called initSession in onCreateView.
                                            if(currentmode == MODE_SINGLE) {
                                                mEnroll.initSession(currentmode);
                                            }
                                            // Cleared before start, so cancelling during this run
                                            // makes onDone delete the new user.
                                            adapted = false;
                                            // Start enrollment
                                            mEnroll.start();
                                            setState(UiState.ENROLLING);
                                        }
                                    }).show();
                            // Returning true consumes the Done action, so the editor does no
                            // further handling of it.
                            return true;
                        } else {
                            Toast.makeText(getActivity(), "Please enter a unique name.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    return false;
                }
            };


    /**
     * Adapter for the enrolled-user list; each row shows a name and a delete button that removes
     * that user.
     */
    public class CustomArrayAdapter extends BaseAdapter implements ListAdapter {

        private ArrayList<String> list = new ArrayList<String>();
        private Context context;

        public CustomArrayAdapter(Context context, ArrayList<String> list) {
            // Keeps the caller's list rather than a copy, so deleting a row also shrinks that same
            // list.
            this.list = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int pos) {
            return list.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row view when one is given and inflates list_item only otherwise.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_item, parent, false);
            }

            //Handle TextView and display string from your list
            TextView listItemText = (TextView)view.findViewById(R.id.list_item_string);
            listItemText.setText(list.get(position));
            Button btnDelete = (Button)view.findViewById(R.id.delete_btn);
            // Looked up in the fragment view so the title can switch to the empty text once the
            // last row is deleted.
            final TextView title = fragmentView.findViewById(R.id.enrolled_list_title);

            final View listItem = view;

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Use list_item animation to remove from list when deleted
                    listItem.animate()
                            .setDuration(500)
                            .alpha(0f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            String user = (String) getItem(position);
                            list.remove(position);
                            notifyDataSetChanged();
                            // Alpha is restored because this view may be reused for another row
                            // after notifyDataSetChanged.
                            listItem.setAlpha(1f);
                            if(list.isEmpty()) {
                                title.setText(getString(R.string.enrolledlist_empty));
                            }

                            // The session entry is deleted after the list is updated, using the
                            // name read before the removal.
                            deleteUser(user);
                        }
                    });
                }
            });

            return view;
        }
    }


    public void setFragmentEventListener(FragmentEventListener l) {
        listener = l;
    }

    FragmentEventListener getFragmentEventListener() {
        return listener;
    }

    /**
     * Returns the current Enroll's output path, or null before any Enroll has been created.
     */
    public static String getModel() {
        if (mEnroll != null) {
            return mEnroll.getOutPath();
        } else {
            return null;
        }
    }

    /**
     * Lists only users whose enrollment-count equals req-enroll, so partly enrolled users are left
     * out. Returns an empty list when there is no Enroll or session.
     */
    public static ArrayList<String> getUsers() {
        ArrayList<String> users = new ArrayList<>();

        if(mEnroll != null) {
            if(Enroll.session != null) {
                Enroll.session.forEach("user-iterator",
                        new SnsrSession.Listener() {
                            @Override
                            public SnsrRC onEvent(SnsrSession session, String event) {
                                if(session.getInt("enrollment-count") ==
                                        session.getInt("req-enroll")) {
                                    users.add(session.getString("user"));
                                }
                                return SnsrRC.OK;
                            }
                        }
                );
            }
        }
        return users;
    }

    // Check if the username is already used
    private boolean isEnrolled(String username) {

        // A one-element array lets the anonymous listener set the result, because captured locals
        // must be effectively final.
        final boolean[] isEnrolled = {false};
        if(mEnroll != null) {
            if(Enroll.session != null) {
                Enroll.session.forEach("user-iterator",
                        new SnsrSession.Listener() {
                            @Override
                            public SnsrRC onEvent(SnsrSession session, String event) {
                                // Compares the underscore form, the same form onDone deletes by,
                                // so "Ann Lee" matches a stored "Ann_Lee".
                                if(username.replace(" ", "_").equals(session.getString("user"))) {
                                    isEnrolled[0] = true;
                                }
                                return SnsrRC.OK;
                            }
                        }
                );
            }
        }
        return isEnrolled[0];
    }


    public void deleteUser(String user) {

        // Passes the user name and whether the fragment is in single mode.
        mEnroll.deleteUser(user, currentmode == MODE_SINGLE);
    }

    /**
     * Like getUsers, but it also deletes users with an unfinished count and binds the result to
     * the list view. With no Enroll or session it returns an empty list and leaves the views as
     * they are.
     */
    public ArrayList<String> displayUsers() {
        ArrayList<String> users = new ArrayList<String>();

        if(mEnroll != null) {
            if(Enroll.session != null) {
                Enroll.session.forEach("user-iterator",
                        new SnsrSession.Listener() {
                            @Override
                            public SnsrRC onEvent(SnsrSession session, String event) {
                                Log.i(TAG, "User " + session.getString("user") + " has " +
                                        session.getInt("enrollment-count") +
                                        " enrollment recordings.");
                                if(session.getInt("enrollment-count") ==
                                        session.getInt("req-enroll")) {
                                    users.add(session.getString("user"));
                                }
                                else {
                                    // An incomplete user is removed rather than shown, e.g. one
                                    // with 2 recordings when req-enroll is 4.
                                    deleteUser(session.getString("user"));
                                }
                                return SnsrRC.OK;
                            }
                        }
                );
                // A new adapter is built on each call so the rows match the session as it now
                // stands.
                CustomArrayAdapter list_adapter = new CustomArrayAdapter(getActivity(), users);

                listview.setAdapter(list_adapter);
                if (users.isEmpty()) {
                    titleTv.setText(getString(R.string.enrolledlist_empty));
                } else {
                    titleTv.setText(getString(R.string.enrolledlist));
                }
            }
        }
        return users;
    }


    //===========================
    // Lifecycle methods
    //===========================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained instance keeps its fields and listener across activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Ensure we have a valid listener
        if (listener == null) {
            clearListener = true;
            if (activity instanceof FragmentEventListener) {
                setFragmentEventListener((FragmentEventListener) activity);
            } else if (getParentFragment() instanceof FragmentEventListener) {
                setFragmentEventListener((FragmentEventListener) getParentFragment());
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        // Snsr.init runs before any Enroll is created or any session is used below.
        Snsr.init(getActivity());

        fragmentView = (ViewGroup) inflater.inflate(R.layout.do_enroll_fragment, container, false);

        listlayout = fragmentView.findViewById(R.id.enrolled_list_layout);
        titleTv = listlayout.findViewById(R.id.enrolled_list_title);
        listview = listlayout.findViewById(R.id.enrolled_list);

        // Setup click events.
        btnenroll = (Button) fragmentView.findViewById(R.id.enroll_btn);
        btnenroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setState(UiState.ENTERING_NAME);
            }
        });

        // A list of users just enrolled is initially displayed
        // If it's the 1st time enrollment is performed, the list is empty

        // Get the enroll model passed in the arguments
        enrollModel = getArguments().getString("ENROLL_MODEL", "assets/models/udt-enUS.snsr");
        lang = getArguments().getString("LANG", "enUS");
        currentmode = getArguments().getInt("ENROLL_MODE", MODE_MULTIPLE);


        enrollerlayout = fragmentView.findViewById(R.id.enroller_layout);

        // Enrolling items
        tvattempts = enrollerlayout.findViewById(R.id.attempts);
        guidance = enrollerlayout.findViewById(R.id.status);
        instructions = enrollerlayout.findViewById(R.id.instructions);
        userNameEditText = fragmentView.findViewById(R.id.username_edittext);
        userNameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        userNameEditText.setOnEditorActionListener(onEditorActionListener);
        btncancel = (Button) fragmentView.findViewById(R.id.cancel_btn);
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDone();
            }
        });
        // Single mode starts at name entry with no session. Multiple mode opens the shared file
        // first so existing users can be listed.
        if (currentmode == MODE_SINGLE) {
            mEnroll = null;
            setState(UiState.ENTERING_NAME);
        } else {
            // Initialize the enroll module
            mEnroll = new Enroll(this, getActivity(), userName, enrollModel, lang + "-" + EnrollOutFile, lang);

            // Display the users that have been enrolled
            mEnroll.initSession(currentmode);
            displayUsers();
        }

        return fragmentView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Only a listener found by onAttach is cleared; one set from outside is kept.
        if (clearListener) listener = null;
    }

    /**
     * Called by the cancel button and by onAdapted. The order is: stop recording, delete an
     * unadapted user, show the refreshed list, then notify the listener.
     */
    public void onDone() {
        stop();
        if(!adapted && mEnroll != null) {
            Log.d(TAG, "Not adapted yet");
            // The underscore form is used to match how names are stored, as in isEnrolled.
            mEnroll.deleteUser(userName.replace(" ", "_"), currentmode == MODE_SINGLE);
        }
        setState(UiState.BEFORE_ENROLL);
        finish();
    }

    @Override
    public void onAdapted() {
        // Posted to the UI thread because the Toast, the state change and the view updates all
        // need it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), "Done.",
                        Toast.LENGTH_SHORT).show();
                // Set before onDone so the user who has just finished is kept rather than deleted.
                adapted = true;
                onDone();
            }
        });
    }

    @Override
    public void onEnergyEvent(final int vol) {
        // Energy vol, shown on a scale up to 32000
        // Update the volume indicator
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Shows the attempt in progress, one more than the completed count: with 1
                    // done of 4 this reads "2" + numattempts + "4".
                    String countLabel =
                            ((Enroll.session.getInt("enrollment-count") + 1) +
                                    getString(R.string.numattempts) +
                                    Enroll.session.getInt("req-enroll"));
                    tvattempts.setText(countLabel);
                    ProgressBar pb = (ProgressBar) fragmentView.findViewById(R.id.volumebar);
                    // Volume is plotted against 32000, so a vol of 16000 fills half the bar.
                    pb.setMax(32000);
                    pb.setProgress(vol);
                    // The multiply colour zeroes every channel and the add colour puts in full
                    // green, so the bar is always drawn green.
                    pb.getProgressDrawable().setColorFilter(new LightingColorFilter(0xFF000000,
                            0xFF00FF00));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Recording had issues; blocks until the user dismisses the dialog
    @Override
    public void onFail(final String guidance_str) {

        // Open a notification window with advice for the user
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getContext())
                        .setTitle("There were issues with the audio:")
                        .setMessage(guidance_str)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }
                        })
                        .show();
            }
        });
        // The calling thread blocks here until OK is pressed. That needs onFail to be called off
        // the UI thread, because the dialog and its click both run there.
        try {
            synchronized (lock) {
                lock.wait();
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Clears the guidance text, slides the recording panel, and resets the attempt label for the
     * next phrase.
     */
    @Override
    public void onPass() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                guidance.setText("");
                // Animate the transition
                Animation slideLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left);
                enrollerlayout.findViewById(R.id.recording_layout).startAnimation(slideLeft);
                String countLabel = "0" + getString(R.string.numattempts) + "0";
                tvattempts.setText(countLabel);
            }
        });
    }

    @Override
    public void onProgress(final double percent) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A percent of 0 or less is ignored, so the screen stays in ENROLLING until
                // adaptation reports real progress; 42.7 shows as 42.
                if (percent > 0) {
                    setState(UiState.ADAPTING);
                    ProgressBar pgbar = fragmentView.findViewById(R.id.adaptationbar);
                    pgbar.setProgress((int) percent);
                }
            }
        });
    }

    // Displays an instruction text
    @Override
    public void prompt(final String text) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instructions.setText(text);
            }
        });
    }

    /**
     * Every case sets the visibility of each panel explicitly, so the result does not depend on
     * the previous state. DONE falls to the default and changes nothing.
     */
    public void setState(UiState state) {
        switch (state) {
            case BEFORE_ENROLL:
                listlayout.setVisibility(View.VISIBLE);
                enrollerlayout.setVisibility(View.GONE);
                // Entering BEFORE_ENROLL also reloads the list, which drops any incomplete users.
                displayUsers();
                break;
            case ENTERING_NAME:
                listlayout.setVisibility(View.GONE);
                enrollerlayout.setVisibility(View.VISIBLE);
                // Focus goes to the name field so the user can type straight away.
                userNameEditText.requestFocus();
                enrollerlayout.findViewById(R.id.name_layout).setVisibility(View.VISIBLE);
                enrollerlayout.findViewById(R.id.recording_layout).setVisibility(View.GONE);
                enrollerlayout.findViewById(R.id.adapting_layout).setVisibility(View.GONE);
                break;
            case ENROLLING:
                listlayout.setVisibility(View.GONE);
                enrollerlayout.setVisibility(View.VISIBLE);
                enrollerlayout.findViewById(R.id.name_layout).setVisibility(View.GONE);
                enrollerlayout.findViewById(R.id.recording_layout).setVisibility(View.VISIBLE);
                enrollerlayout.findViewById(R.id.adapting_layout).setVisibility(View.GONE);
                break;
            case ADAPTING:
                listlayout.setVisibility(View.GONE);
                enrollerlayout.setVisibility(View.VISIBLE);
                enrollerlayout.findViewById(R.id.name_layout).setVisibility(View.GONE);
                enrollerlayout.findViewById(R.id.recording_layout).setVisibility(View.GONE);
                enrollerlayout.findViewById(R.id.adapting_layout).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when no Enroll exists. An IOException from stopping is swallowed, so onDone
     * always continues.
     */
    public void stop() {
        if (mEnroll != null) {
            try {
                mEnroll.stop();
            } catch (IOException ie) {
                // Library not initialized.
            }
        }
    }

    /**
     * Only notifies the listener, if there is one; what happens to the fragment next is up to the
     * host.
     */
    public void finish() {
        if (listener != null) listener.onFragmentFinished(this);
    }
}
