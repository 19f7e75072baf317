/*
 * Maps three spinners by index onto the fixed value arrays COLORS, SIZES and POSITIONS. The stored
 * SubtitleConfig is read from Paper, and each of its values is looked up in its array to preselect
 * the spinner. Every selection event writes a new config built from the current positions of all
 * three spinners. A stored value missing from its array falls back to that array's first choice.
 */
package com.valvafen.orcatv.presentation.settings.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.presentation.settings.model.SubtitleConfig;

import java.util.Arrays;

import io.paperdb.Paper;

/**
 * Subtitle colour, size and position; each choice is saved at once under "subtitles_config",
 * where the movie players read it.
 */
public class SubtitlesFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /** The values of the choices in R.array.subtitle_colors, subtitle_sizes, subtitle_positions. */
    private static final Integer[] COLORS = {Color.WHITE, Color.YELLOW, Color.GREEN, Color.CYAN};
    /**
     * Text sizes offered, in the spinner's order.
     */
    private static final Float[] SIZES = {16f, 20f, 24f, 28f, 32f};
    private static final String[] POSITIONS = {"Bottom", "Top"};

    private Spinner color;
    private Spinner size;
    private Spinner position;

    public static SubtitlesFragment newInstance() {
        return new SubtitlesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subtitles, container, false);
        color = view.findViewById(R.id.subtitle_color);
        size = view.findViewById(R.id.subtitle_size);
        position = view.findViewById(R.id.subtitle_position);
        // The default used when nothing is stored is white, 20 and Bottom, which sit at indices 0,
        // 1 and 0.
        SubtitleConfig config = Paper.book().read("subtitles_config", new SubtitleConfig(Color.WHITE, 20f, "Bottom"));
        color.setSelection(indexOf(COLORS, config.getTextColor()));
        size.setSelection(indexOf(SIZES, config.getTextSize()));
        position.setSelection(indexOf(POSITIONS, config.getPosition()));
        color.setOnItemSelectedListener(this);
        size.setOnItemSelectedListener(this);
        position.setOnItemSelectedListener(this);
        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
        // All three spinners are read, not only the one that fired, so each write is a complete
        // config. Their positions index the arrays directly, so each spinner's entries must match
        // its array in length and order.
        Paper.book().write("subtitles_config", new SubtitleConfig(COLORS[color.getSelectedItemPosition()],
                SIZES[size.getSelectedItemPosition()],
                POSITIONS[position.getSelectedItemPosition()]));
    }

    private static int indexOf(Object[] values, Object value) {
        // The primitives from the config are boxed to Integer and Float, matching the element
        // types, so equals compares values. A stored 18f is not in SIZES, indexOf returns -1, and
        // max turns that into 0, so 16 is shown.
        return Math.max(0, Arrays.asList(values).indexOf(value));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
