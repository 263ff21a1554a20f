package ro.mimevan;

/**
 * Callback that receives a CustomScrollView's new and previous scroll offsets.
 */
public interface ScrollViewListener {
void onScrollChanged(CustomScrollView scrollView,
        int x, int y, int oldx, int oldy);
}
