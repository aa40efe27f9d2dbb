package com.zalvevik.gba.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.emulator.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Lets a user maintain a list of named profiles.
 */
public abstract class ProfilesActivity extends AppCompatActivity {

    /**
     * Subclasses choose the file. It stores only the ordered list of profile names.
     */
    private final File profilesFile;
    private ArrayAdapter<String> profilesAdapter;
    private ListView profileListView;

    public ProfilesActivity(File profilesFile) {
        this.profilesFile = profilesFile;
    }

    /**
     * Asks a user to input a new name of the profile.
     */
    public static class NewProfileDialog extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            @SuppressLint("InflateParams")
            var nameLayout = requireActivity().getLayoutInflater().inflate(R.layout.rename_dialog, null);
            var nameView = (TextView)nameLayout.findViewById(R.id.name);
            nameView.setText(R.string.profile_name_default);
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.new_profile)
                    .setView(nameLayout)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The text is read when OK is confirmed; addProfile trims and validates it.
            var nameView = (TextView)((Dialog)dialog).findViewById(R.id.name);
            String name = nameView.getText().toString();
            var activity = (ProfilesActivity) requireActivity();
            activity.addProfile(name);
        }
    }

    protected abstract void selectProfile(String name);

    protected abstract void onProfileDeleting(String name);

    protected abstract void editProfile(String name);

    protected abstract String getCurrentProfileName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profiles);

        // A missing file yields an empty list rather than an error.
        var profileNames = loadProfileNames();
        if (profileNames.isEmpty()) {
            // Create a default profile if it doesn't even exist
            profileNames.add("Default");
        }
        profilesAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_single_choice, profileNames);

        profileListView = findViewById(R.id.profile_list);
        profileListView.setAdapter(profilesAdapter);
        profileListView.setOnCreateContextMenuListener(this);
        profileListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        profileListView.setOnItemClickListener(this::onProfileItemClick);
        // Determine the active profile and highlight it in the list
        int index = indexOfProfile(getCurrentProfileName());
        // An unknown current name falls back to row 0 and selects the profile named Default.
        if (index < 0) {
            index = 0;
            selectProfile("Default");
        }
        profileListView.setItemChecked(index, true);

        findViewById(R.id.new_profile).setOnClickListener(this::onNewProfileClicked);
    }

    private void onProfileItemClick(AdapterView parent, View view, int position, long id) {
        String name = profilesAdapter.getItem(position);
        selectProfile(name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.profiles, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Cannot delete the first profile
        int index = profileListView.getCheckedItemPosition();
        MenuItem item = menu.findItem(R.id.menu_delete_profile);
        // Because the test is index > 0, it also disables the item when nothing is checked, since
        // INVALID_POSITION is -1.
        item.setEnabled(index > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int index = profileListView.getCheckedItemPosition();
        switch (item.getItemId()) {
        case R.id.menu_edit_profile:
            // When nothing is checked, the item does nothing but still counts as handled.
            if (index != ListView.INVALID_POSITION) {
                String name = profilesAdapter.getItem(index);
                editProfile(name);
            }
            return true;
        case R.id.menu_delete_profile:
            if (index != ListView.INVALID_POSITION) {
                deleteProfileAt(index);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        var contextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        getMenuInflater().inflate(R.menu.profiles_context, menu);
        // Cannot delete the first profile
        MenuItem item = menu.findItem(R.id.menu_delete_profile);
        // Row 0 is the profile that cannot be deleted.
        item.setEnabled(contextMenuInfo.position > 0);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        var contextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.menu_edit_profile:
            {
                String name = profilesAdapter.getItem(contextMenuInfo.position);
                editProfile(name);
                return true;
            }
        case R.id.menu_delete_profile:
            deleteProfileAt(contextMenuInfo.position);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * A missing file gives an empty list silently. Other parse failures are logged and also yield
     * an empty list.
     */
    private ArrayList<String> loadProfileNames() {
        var result = new ArrayList<String>();
        try {
            var builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            var document = builder.parse(profilesFile);
            var profiles = document.getDocumentElement()
                    .getElementsByTagName("profile");
            for (int i = 0; i < profiles.getLength(); ++i) {
                var profile = (Element) profiles.item(i);
                String name = profile.getAttribute("name");
                result.add(name);
            }
        } catch (FileNotFoundException ignored) {
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * This is an exact, case-sensitive match and returns -1 when the name is absent.
     */
    private int indexOfProfile(String name) {
        for (int i = 0, n = profilesAdapter.getCount(); i < n; ++i) {
            if (profilesAdapter.getItem(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private void onNewProfileClicked(View v) {
        new NewProfileDialog().show(getSupportFragmentManager(), null);
    }

    boolean addProfile(String name) {
        // The name is trimmed before both checks, so " A " counts as a duplicate of "A" and a
        // blank name is rejected.
        name = name.trim();
        if (name.length() == 0) {
            Toast.makeText(this, R.string.profile_name_invalid, Toast.LENGTH_LONG).show();
            return false;
        }
        int index = indexOfProfile(name);
        if (index >= 0) {
            Toast.makeText(this, R.string.profile_name_duplicated, Toast.LENGTH_LONG).show();
            return false;
        }
        profilesAdapter.add(name);
        // The list is saved before selecting. The new name was appended, so its row is count - 1.
        saveProfileList();
        index = profilesAdapter.getCount() - 1;
        profileListView.setItemChecked(index, true);
        // A new profile becomes current and is opened for editing at once.
        selectProfile(name);
        editProfile(name);
        return true;
    }

    private void saveProfileList() {
        // This rewrites the whole file in adapter order, and that order decides which profile is
        // row 0.
        try (var out = new BufferedOutputStream(new FileOutputStream(profilesFile))) {
            var serializer = Xml.newSerializer();
            try {
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            } catch (IllegalStateException ignored) {
            }
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument(null, null);
            serializer.startTag(null, "profiles");
            for (int i = 0, n = profilesAdapter.getCount(); i < n; ++i) {
                String name = profilesAdapter.getItem(i);
                serializer.startTag(null, "profile");
                serializer.attribute(null, "name", name);
                serializer.endTag(null, "profile");
            }
            serializer.endTag(null, "profiles");
            serializer.endDocument();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void deleteProfileAt(int index) {
        String name = profilesAdapter.getItem(index);
        // The subclass is told while the name is still in the list.
        onProfileDeleting(name);

        // The checked row is captured before removal, because removing a row shifts later rows up.
        int currentIndex = profileListView.getCheckedItemPosition();
        profilesAdapter.remove(name);
        saveProfileList();

        // If the checked row was deleted, selection falls back to row 0. Later rows shift down by
        // one; for example, with row 3 checked, deleting row 1 makes it row 2.
        if (currentIndex == index) {
            currentIndex = 0;
        } else if (currentIndex > index) {
            --currentIndex;
        }
        profileListView.setItemChecked(currentIndex, true);
        selectProfile(profilesAdapter.getItem(currentIndex));
    }
}
