/*
 * Builds list rows of reference items, each made of an icon and a title, from a list fixed at
 * construction. The types youtube and web get bundled icons. Any other type names a png in the
 * content folder, the kind that REF rows in ContentUpdater download, and the ContentUpdater passed
 * in resolves that path.
 */
package com.mellelix.dev3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mellelix.bastei.R;
import com.mellelix.dev3.config.ReferenceItem;

import java.util.List;

public class ReferenceListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<ReferenceItem> refItems;
    private TextView labelText;
    private ImageView iconView;
    private ContentUpdater storage;

    public ReferenceListAdapter(Context context, List<ReferenceItem> items, ContentUpdater storage) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.refItems = items;
        this.storage = storage;
    }

    @Override
    public int getCount() {
        return refItems.size();
    }

    @Override
    public Object getItem(int position) {
        return refItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // inflate list row
        View rowView = inflater.inflate(R.layout.page_d_listlayout, null);
        labelText = (TextView) rowView.findViewById(R.id.listText);
        iconView = (ImageView) rowView.findViewById(R.id.imgSpecies);

        ReferenceItem item = refItems.get(position);
        // Types are compared exactly, in lower case, while ContentUpdater skips YOUTUBE and WEB in
        // any case.
        if (item.type.equals("youtube")) {
            Glide.with(context)
                .load(R.mipmap.youtube)
                .into(iconView);
        } else if (item.type.equals("web")) {
            Glide.with(context)
                .load(R.mipmap.web)
                .into(iconView);
        } else {
            // For type "river", this loads river.png from the content folder.
            Glide.with(context)
                .load(storage.getLocalFile(item.type + ".png"))
                .into(iconView);
        }
        labelText.setText(item.title);
        Option.applyTextSize(new Object[]{labelText}, 0);
        return rowView;
    }
}
