/*
 * A Runnable posted on the scroll view that calls the fragment's restoreScrollState once the
 * posted run happens.
 */
package com.velbevik.view.guide;

final class ScrollStateRestorer implements Runnable {
    private final GuideActivityFragment fragment;

    public ScrollStateRestorer(GuideActivityFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.restoreScrollState();
    }
}
