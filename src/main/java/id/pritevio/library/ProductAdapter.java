package id.pritevio.library;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose "image" value is a URL, loaded into the ImageView with Picasso.
 */
public class ProductAdapter extends SimpleAdapter {

    /**
     * The context handed to Picasso.with on every image load.
     */
    private Context context;

    public ProductAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        // Overrides SimpleAdapter's default, which treats the value as a resource id or URI.
        // Picasso loads asynchronously, so the image arrives after binding.
        Picasso.with(context).load(value).into(v);
    }
}
