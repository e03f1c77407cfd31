/*
 * Shows the palette from the picker_colors integer array as a grid of swatches and reports the
 * tapped color to OnColorSelectedListener. onCreate loads the colors and builds the adapter. Each
 * row's getView compares its color with the dialog's selectedColor field, so the inner
 * ColorAdapter and the outer dialog share that state. A tap updates selectedColor, redraws the
 * grid so the check mark moves, calls the listener, and then closes the dialog shortly after.
 */
package com.dalverex.simnote.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalverex.simnote.R;
import com.dalverex.simnote.utils.AppUtils;

import java.util.ArrayList;

public class ColorPickerDialog extends Dialog implements AdapterView.OnItemClickListener {
    private final OnColorSelectedListener listener;
    private final Context context;
    /**
     * The color that gets the check mark. It starts as the constructor value, and if that value is
     * not in the palette no swatch is checked.
     */
    private int selectedColor;
    private ArrayList<Integer> colors;
    private ColorAdapter adapter;

    public ColorPickerDialog(Context context, int selectedColor, OnColorSelectedListener listener) {
        super(context);
        this.context = context;
        this.selectedColor = selectedColor;
        this.listener = listener;
    }

    /**
     * Boxes the resource ints into a list so it can back the ArrayAdapter. The resource order is
     * the grid order.
     */
    private ArrayList<Integer> loadColors() {
        ArrayList<Integer> colors = new ArrayList<>();
        int[] colorsArray = context.getResources().getIntArray(R.array.picker_colors);
        for (Integer color : colorsArray)
            colors.add(color);
        return colors;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_color_picker);
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.CENTER);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        GridView colorPicker = findViewById(R.id.gv_cp_Colors);
        colorPicker.setOnItemClickListener(this);
        // Must run before any tap, because onItemClick indexes this same list by grid position.
        colors = loadColors();
        adapter = new ColorAdapter(getContext(), colors);
        colorPicker.setAdapter(adapter);
        colorPicker.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedColor = colors.get(position);
        // Forces getView to run again so the check moves to the new swatch before the dialog
        // closes.
        adapter.notifyDataSetChanged();
        listener.onColorSelected(colors.get(position));
        // The listener has already been called, so the 250 ms delay only leaves the new check
        // visible briefly before dismissing.
        view.postDelayed(() -> dismiss(), 250);
    }

    /**
     * Cached on each inflated row through setTag, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        private ImageView swatch;
    }

    private class ColorAdapter extends ArrayAdapter<Integer> {
        private final Context context;
        private final ArrayList<Integer> colors;

        ColorAdapter(Context context, ArrayList<Integer> dataArray) {
            super(context, R.layout.rec_color, dataArray);
            this.context = context;
            this.colors = dataArray;
        }

        @Override
        public int getCount() {
            return colors.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.rec_color, parent, false);
                holder.swatch = convertView.findViewById(R.id.iv_rc_Color);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int color = colors.get(position);
            holder.swatch.setBackgroundColor(color);
            // Exact int comparison, alpha included. The check icon is tinted with
            // AppUtils.contrastColor so it stays visible on the swatch.
            if (color == selectedColor) {
                holder.swatch.setImageResource(R.drawable.ic_checked);
                holder.swatch.setColorFilter(AppUtils.contrastColor(color));
            } else {
                // Resource 0 clears the image. A recycled row may still show the check from the
                // position it last displayed.
                holder.swatch.setImageResource(0);
            }
            return convertView;
        }
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
