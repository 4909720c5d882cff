/*
 * Renders File entries as list rows, each with a label and an icon, for the file picker.
 * setParentFile marks which entry is drawn as the "[..]" up link, and directories are shown as
 * "[name]" with a folder icon. For other files, a case-insensitive ".crp" suffix gives a lock
 * icon. Failing that, a name matching one of the FileRegExp patterns from setOriginalFileNames
 * gives an unlock icon, and any other file gets a plain file icon.
 */
package net.cyviro.paracryptor.paracryptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

class FileAdapter extends ArrayAdapter<File> {

    /**
     * When non-null, the list item equal to this file is drawn as the up entry; the caller must
     * place that same parent in the list.
     */
    private File mParentFile;
    private List<FileRegExp> mOriginalFileNames;

    public FileAdapter(Context ctx, List<File> objects) {
        super(ctx, R.layout.file_item, objects);
    }

    public void setParentFile(File parent) {
        mParentFile = parent;
    }

    /**
     * A null or empty list turns pattern matching off; otherwise the previously held list is
     * emptied before being replaced, so a list passed earlier is changed by this call.
     */
    public void setOriginalFileNames(List<FileRegExp> origFileNames) {
        if(origFileNames != null && origFileNames.size() > 0) {
            if(mOriginalFileNames != null) mOriginalFileNames.clear();
            mOriginalFileNames = origFileNames;
        }
        else mOriginalFileNames = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled rows reuse the ViewHolder stored in their tag, and only new rows are inflated
        // and tagged, which avoids repeated findViewById calls.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.file_item, parent, false);
            ViewHolder vh = new ViewHolder();
            vh.text = v.findViewById(R.id.tvText);
            vh.image = v.findViewById(R.id.imageView);
            v.setTag(vh);
        }
        ViewHolder holder = (ViewHolder)v.getTag();
        File obj = getItem(position);
        // The parent test comes before the directory test because the parent is itself a directory
        // and would otherwise be shown as "[name]".
        if(mParentFile != null) {
            if (obj.equals(mParentFile)) {
                holder.text.setText(String.format("[%s]", ".."));
                holder.image.setImageResource(R.drawable.up);
                return v;
            } else if (obj.isDirectory()) {
                holder.text.setText(String.format("[%s]", obj.getName()));
                holder.image.setImageResource(R.drawable.folder);
                return v;
            } else {
                holder.text.setText(obj.getName());
		// The ".crp" test wins over pattern matching, so an encrypted file is never shown with the
		// unlock icon even when its name matches.
		if (obj.getName().toLowerCase().endsWith(".crp")) holder.image.setImageResource(R.drawable.lock);
		else if (isOriginalFileName(obj.getName())) holder.image.setImageResource(R.drawable.unlock);
                else holder.image.setImageResource(R.drawable.file);
                return v;
            }
        }
        else {
            // Without a parent, as at the file system root, no entry is drawn as an up link.
            if (obj.isDirectory()) {
                holder.text.setText(String.format("[%s]", obj.getName()));
                holder.image.setImageResource(R.drawable.folder);
                return v;
            } else {
                holder.text.setText(obj.getName());
		if (obj.getName().toLowerCase().endsWith(".crp")) holder.image.setImageResource(R.drawable.lock);
		else if(isOriginalFileName(obj.getName())) holder.image.setImageResource(R.drawable.unlock);
                else holder.image.setImageResource(R.drawable.file);
                return v;
            }
        }
    }

    static class ViewHolder {
        public TextView text;
        public ImageView image;
    }

    /**
     * A linear scan over every pattern; each FileRegExp compiles its regex once, on first use.
     */
    private boolean isOriginalFileName(String name) {
	if(mOriginalFileNames != null) {
            for (FileRegExp origFileName : mOriginalFileNames) {
		if (origFileName.matches(name)) return true;
            }
        }
	return false;
    }

}
