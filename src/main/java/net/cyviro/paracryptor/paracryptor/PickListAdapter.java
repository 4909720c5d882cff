/*
 * Adapter that shows each ResolveInfo as a list row with the app's label and icon, loaded through
 * the PackageManager of the given context.
 */
package net.cyviro.paracryptor.paracryptor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class PickListAdapter extends ArrayAdapter<ResolveInfo> {

    private final Context ctx;

    public PickListAdapter(Context context, List<ResolveInfo> objects) {
        // The given list backs getItem and the row count, and every row uses the app_item layout.
        super(context, R.layout.app_item, objects);
        this.ctx = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // A row is inflated and its child views looked up only for a new view; a recycled
        // convertView reuses the ViewHolder stored in its tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.app_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.text = view.findViewById(R.id.textP1);
            holder.image = view.findViewById(R.id.iconP1);
            view.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        final ResolveInfo ri = this.getItem(position);

        // An entry without activity or application info shows an empty label and a hidden icon.
        if (ri != null && ri.activityInfo != null && ri.activityInfo.applicationInfo != null) {
            final PackageManager pm = ctx.getPackageManager();

            // The label and icon are loaded again on each bind rather than cached.
            CharSequence label = ri.loadLabel(pm);

            holder.text.setText(label.toString());

            holder.image.setImageDrawable(ri.loadIcon(pm));
        } else {
            holder.text.setText("");
            holder.image.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    static class ViewHolder {
        public TextView text;
        public ImageView image;
    }


}
