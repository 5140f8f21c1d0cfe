// Stand-in for the CarouselView library's ViewListener (you.thiago.carouselview), which no
// registry serves: it builds the view shown on one page of a CarouselView.
package you.thiago.carouselview;

import android.view.View;

public interface ViewListener {
    View setViewForPosition(int position);
}
