/*
 * Builds a horizontal row with one titled spinner per FilterGroup, and reports the group key and
 * the chosen option's value to a FilterListener. The spinners are built in setListener, not in a
 * constructor. They can only be built when the view was created with a group list, because that
 * constructor is the only path that sets the inflater and the orientation. Each call to
 * setListener adds another full set of group views.
 */
package com.valvafen.orcatv.presentation.videos.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.valvafen.orcatv.data.model.FilterGroup;
import com.valvafen.orcatv.data.model.FilterOption;

import java.util.ArrayList;
import java.util.List;

public class FilterView extends LinearLayout {

    private List<FilterGroup> filterGroups = new ArrayList<>();
    private FilterListener listener;
    private LayoutInflater inflater;

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null list keeps the empty default and skips initLayout, so setListener then adds nothing.
     */
    public FilterView(Context context, List<FilterGroup> filterGroups) {
        super(context);

        if (filterGroups != null){
            this.filterGroups = filterGroups;

            initLayout(context);
        }

    }

    private void initLayout(Context context) {
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListener(final FilterListener listener) {

        this.listener = listener;


        for(final FilterGroup group : filterGroups) {

            View groupView = inflater.inflate(R.layout.layout_filter, null);

            final TextView title =groupView.findViewById(org.videolan.R.id.title);

            Spinner dynamicSpinner = groupView.findViewById(R.id.filter_spinner);

            final ImageView spinnerArrow = groupView.findViewById(R.id.filter_spinner_arrow);


            List<String> optionLabels = new ArrayList<>();
            for(FilterOption option : group.getOptions())
                optionLabels.add(option.getLabel());

            dynamicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    // The view can be null in this callback. A spinner also reports its starting
                    // selection, so each group's first option can be sent once when it is laid
                    // out.
                    if ((view != null) && (listener != null))
                        listener.onFilterChanged(group.getKey(), group.getOptions().get(pos).getValue());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // The labels are added in the same order as group.getOptions(), which is why pos in
            // the selection callback can index the options directly.
            dynamicSpinner.setAdapter( new ArrayAdapter<>(getContext(), R.layout.layout_filter_spinner , optionLabels));
            title.setText( group.getTitle().toUpperCase() );


            this.addView(groupView);


            // Swaps the arrow between the yellow and white images as the spinner gains or loses
            // focus, so the focused filter can be seen.
            dynamicSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    if (view.hasFocus())
                        spinnerArrow.setImageResource(R.drawable.down_arrow_yellow);
                    else
                        spinnerArrow.setImageResource(R.drawable.down_arrow_white);
                }
            });

        }

    }


}
