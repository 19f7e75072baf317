/*
 * Lists the five configurable live TV functions with their current key codes, loaded from Paper
 * and redrawn by showKeys after every change. The editing flag and the list's selected row
 * together decide which row shows the press-a-key prompt, so startEditing, cancelEditing and
 * assignKey each redraw after changing the flag. assignKey stores the code by row position, clears
 * editing and saves at once. The reset button swaps in a fresh config whose zero fields mean
 * default keys.
 */
package com.valvafen.orcatv.presentation.settings.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.presentation.settings.model.RemoteKeysConfig;

import io.paperdb.Paper;

/**
 * One row per live TV function with its remote key. SettingsActivity drives it: Center on a row
 * starts editing, the next key pressed is assigned to that row and saved under
 * "remote_keys_config", Back cancels. The reset button brings back the default keys.
 */
public class RemoteKeysConfigFragment extends Fragment {

    private ListView list;
    private Button resetButton;
    private ArrayAdapter<String> adapter;
    private RemoteKeysConfig config;
    /**
     * True between startEditing and assignKey or cancelEditing; only then does the selected row
     * show the prompt.
     */
    private boolean editing;

    public static RemoteKeysConfigFragment newInstance() {
        return new RemoteKeysConfigFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remote_keys, container, false);
        list = view.findViewById(R.id.remote_keys_list);
        resetButton = view.findViewById(R.id.remote_keys_reset);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        // Falls back to a fresh config with every key at 0 when nothing is stored yet.
        config = Paper.book().read("remote_keys_config", new RemoteKeysConfig());
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new object has all keys at 0, which showKeys shows as the default text.
                config = new RemoteKeysConfig();
                save();
            }
        });
        showKeys();
        return view;
    }

    public int getSelectedPosition() {
        // The ListView's selected row, or AdapterView.INVALID_POSITION (-1) when nothing is
        // selected.
        return list.getSelectedItemPosition();
    }

    public boolean isEditing() {
        return editing;
    }

    public void startEditing() {
        editing = true;
        showKeys();
    }

    public void cancelEditing() {
        editing = false;
        showKeys();
    }

    /** Positions follow R.array.remote_key_functions. */
    public void assignKey(int keyCode, int position) {
        // Positions 0 to 4 follow the order of the keys array in showKeys. Any other position
        // changes no key but still ends editing and saves.
        switch (position) {
            case 0:
                config.setMenuKey(keyCode);
                break;
            case 1:
                config.setSearchKey(keyCode);
                break;
            case 2:
                config.setSettingsKey(keyCode);
                break;
            case 3:
                config.setHistoryKey(keyCode);
                break;
            case 4:
                config.setInfoKey(keyCode);
                break;
        }
        // Editing is cleared before save so the redraw shows the new key, not the prompt.
        editing = false;
        save();
    }

    public boolean isButtonFocused() {
        return resetButton.hasFocus();
    }

    public void clickFocusedButton() {
        resetButton.performClick();
    }

    private void save() {
        Paper.book().write("remote_keys_config", config);
        showKeys();
    }

    private void showKeys() {
        // Labels are indexed by the same positions as the keys, so this array needs at least five
        // entries.
        String[] functions = getResources().getStringArray(R.array.remote_key_functions);
        int[] keys = {config.getMenuKey(), config.getSearchKey(), config.getSettingsKey(),
                config.getHistoryKey(), config.getInfoKey()};
        // Notifications are held back while the list is rebuilt and sent once at the end, so the
        // ListView redraws a single time.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (int i = 0; i < keys.length; i++) {
            // While editing with row 2 selected, that row shows the prompt. A stored 0 shows the
            // default text, and KEYCODE_MENU shows as MENU.
            String key = editing && i == getSelectedPosition() ? getString(R.string.remote_key_press)
                    : keys[i] == 0 ? getString(R.string.remote_key_default)
                    : KeyEvent.keyCodeToString(keys[i]).replace("KEYCODE_", "");
            adapter.add(functions[i] + ": " + key);
        }
        adapter.notifyDataSetChanged();
    }
}
