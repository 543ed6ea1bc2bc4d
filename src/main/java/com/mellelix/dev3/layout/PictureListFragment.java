/*
 * Shows the pictures of the current visible spot in a swipeable pager, with a caption view kept in
 * step underneath, plus a title and home, previous, next, play and fit buttons. onCreateView finds
 * the views, wires the listeners, reads the options preferences and restores auto play. It then
 * waits for the first global layout before calling showCurrentItem, because the adapter is built
 * from the pager's measured size. Previous and next move currentIndex and rebuild the adapter and
 * captions, and the chosen index is written back to the shared ListDataPage.itemIndex. Touches
 * arrive from the activity through a registered listener and pass through a GestureDetector to the
 * page view at the pager's current position.
 */
package com.mellelix.dev3.layout;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.mellelix.bastei.R;
import com.mellelix.dev3.ContentUpdater;
import com.mellelix.dev3.ListDataPage;
import com.mellelix.dev3.Option;
import com.mellelix.dev3.PageItem;
import com.mellelix.dev3.config.GuideConfig;
import com.mellelix.dev3.config.Spot;
import com.mellelix.dev3.util.AppPrefs;

import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Implements both gesture and page-change callbacks so one object can drive the zoomable page
 * under the finger and keep the caption flipper matched to the pager.
 */
public class PictureListFragment extends Fragment implements GestureDetector.OnGestureListener, ViewPager.OnPageChangeListener {

    private CustomViewPager pictureFlipper;
    private ViewFlipper textFlipper;
    private TextView titleView;
    private ImageView homeButton, prevButton, nextButton, playButton, fitButton;
    private RelativeLayout contentLayout;

    /**
     * Index into GuideConfig.visibleSpots; prev and next may push it one step out of range until
     * showCurrentItem pulls it back.
     */
    private int currentIndex = 0;
    /**
     * Stays null until onCreateView assigns it, so restorePlayback must not run before that
     * assignment.
     */
    private SharedPreferences prefs = null;

    // Storage
    private ContentUpdater storage;
    /**
     * Replaced with a new adapter on every showCurrentItem call.
     */
    private PictureAdapter adapter;

    /**
     * Spot whose pictureFiles and captionFiles are on screen; loadPageText reads its captions by
     * picture index.
     */
    private Spot currentItem;

    private GestureDetector gestureDetector;


    public static PictureListFragment newInstance() {
        return new PictureListFragment();
    }


    //  사진 페이지가 스크롤되면 아래 글도 같은 위치로 맞춘다.
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Caption child index matches the picture position because showCurrentItem adds exactly
        // one caption view per picture, in the same order.
        textFlipper.setDisplayedChild(position);
    }


    //  사진 페이지가 선택되면 아래 글도 같은 위치로 맞춘다.
    @Override
    public void onPageSelected(int position) {
        textFlipper.setDisplayedChild(position);
    }

    public PictureListFragment() {
        // Required empty public constructor
    }

    /**
     * Playback state comes from the autoPlayPicture preference: only a value of 1 starts the pager
     * and switches to the pause icon; otherwise the play icon set in onCreateView stays.
     */
    public void restorePlayback() {
        if (prefs.getInt(AppPrefs.autoPlayPicture, 0) == 1) {
            playButton.setBackgroundResource(R.drawable.kpause);
            playButton.setScaleType(ImageView.ScaleType.FIT_XY);
            pictureFlipper.startAutoPlay();
        }
    }

    /**
     * Whether playback is running is read from the pager itself, not from a field. Stopping also
     * stops the caption flipper, while starting only starts the pager, and captions follow through
     * the page-change callbacks.
     */
    public void togglePlayback() {
        if (pictureFlipper.isAutoPlaying()) {
            playButton.setBackgroundResource(R.drawable.kphotoplay);
            playButton.setScaleType(ImageView.ScaleType.FIT_XY);
            pictureFlipper.stopAutoPlay();
            textFlipper.stopFlipping();
        }
        else {
            playButton.setBackgroundResource(R.drawable.kpause);
            playButton.setScaleType(ImageView.ScaleType.FIT_XY);
            pictureFlipper.startAutoPlay();
        }

    }

    /**
     * 이미지아래에 보여지는 글에 대한 view를 위한 함수
     */
    public View loadPageText(int index) {
        // Lines are joined with newlines but no trailing one, so a file with lines "a" and "b"
        // gives "a\nb". When the file is missing or reading fails, an empty unstyled TextView is
        // still returned, which keeps the caption views aligned with the pictures by index.
        String textBuffer = "";
        TextView textView = new TextView(getActivity());
        textView.setTextColor(getResources().getColor(R.color.black));

        try {
            // Needs a captionFiles entry for every picture index that showCurrentItem loops over.
            if (storage.getLocalFile(currentItem.captionFiles.get(index)).exists()) {

                FileInputStream fis = new FileInputStream(storage.getLocalFile(currentItem.captionFiles.get(index)));

                BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

                String str = br.readLine();
                while(str != null) {
                    textBuffer += str;
                    str = br.readLine();
                    if (str != null) {
                        textBuffer += "\n";
                    }
                }
                br.close();
                Option.applyTextSize(new Object[] {textView}, 2);
                textView.setBackgroundResource(R.color.gray);
                textView.getBackground().setAlpha(100); // 투명
                textView.setText(textBuffer);
            }
        }
        catch (IOException e) {

        }

        return textView;
    }


    public void fitCurrentPage() {
        // Finds the page view tagged with the pager's current position; if that page has not been
        // created yet, the result is null and nothing is fitted.
        PageItem pageItem = (PageItem)pictureFlipper.findViewWithTag(pictureFlipper.getCurrentItem());
        if (pageItem != null) {
            pageItem.fitToScreen();
        }
    }


    public void startAutoFlip() {
        // Only sets the same 3000 interval on both views; neither one starts flipping here.
        pictureFlipper.setFlipInterval(3000L);
        textFlipper.setFlipInterval(3000);
    }


    /**
     * 게시물리스트의 게시물 혹은 이전 게시물 또는 다음 게시물을 보여주는 함수
     */
    public void showCurrentItem() {
        // Order matters: clear the old captions, clamp the index, pick the spot, rebuild the
        // adapter, then add one caption per picture.
        GuideConfig config = GuideConfig.getInstance();

        textFlipper.removeAllViews();

        // Only corrects by one step, which is enough for a single prev or next press. For example,
        // pressing prev at index 0 gives -1, this sets it back to 0, shows the no-previous toast
        // and redisplays spot 0.
        if (currentIndex < 0) {
            currentIndex++;
            Toast.makeText(getActivity(), getString(R.string.NO_PREV), Toast.LENGTH_SHORT).show();
        }
        else if (currentIndex >= config.visibleSpots.size()) {
            currentIndex--;
            Toast.makeText(getActivity(), getString(R.string.NO_NEXT), Toast.LENGTH_SHORT).show();
        }

        currentItem = config.visibleSpots.get(currentIndex);
        // Written back so the activity and other fragments open on the same spot.
        ListDataPage.itemIndex = currentIndex;

        // Detaching first makes the pager drop the pages of the old adapter before the new one is
        // attached.
        pictureFlipper.setAdapter(null);
        // Uses the pager's measured width and height, which are only non-zero after layout; that
        // is why the first call waits for the global layout listener.
        adapter = new PictureAdapter(getActivity(), currentItem.pictureFiles, storage, pictureFlipper.getWidth(), pictureFlipper.getHeight());
        pictureFlipper.setAdapter(adapter);

        titleView.setText(currentItem.name);

        // One caption view per picture, so child i belongs to page i.
        for (int i=0 ; i < currentItem.pictureFiles.size() ; i++) {
            textFlipper.addView(loadPageText(i));   //  이미지 아래에 표시되는 글의 view를 이미지의 개수만큼 추가
        }

        startAutoFlip();

        ListDataPage.hasPanoFile(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_picture_listdata, container, false);

        String dirName = getString(R.string.dirName);
        storage = new ContentUpdater(getActivity(), dirName);

        gestureDetector = new GestureDetector(this);

        getActivity().getExternalFilesDir(dirName).toString();
        // Starting spot comes from the index shared through ListDataPage.
        currentIndex = ListDataPage.itemIndex;

        //  제목부분에 표시되는 텍스트뷰 초기화
        titleView = (TextView)(getActivity().findViewById(R.id.lidata_title));

        contentLayout = (RelativeLayout) rootView.findViewById(R.id.listdata_context);

        //  버튼 초기화
        homeButton = (ImageView)(rootView.findViewById(R.id.homeback));
        prevButton = (ImageView)(rootView.findViewById(R.id.prev));
        nextButton = (ImageView)(rootView.findViewById(R.id.next));
        playButton = (ImageView)(rootView.findViewById(R.id.play));
        fitButton = (ImageView)(rootView.findViewById(R.id.fit));


        //  뷰페이저 초기화
        pictureFlipper = (CustomViewPager) rootView.findViewById(R.id.pictureFlipper);
        // Registers this fragment so page changes move the caption flipper.
        pictureFlipper.addOnPageChangeListener(this);

        //  뷰플리퍼 초기화
        textFlipper = (ViewFlipper) rootView.findViewById(R.id.textFlipper);


        homeButton.setBackgroundResource(R.drawable.khome);
        prevButton.setBackgroundResource(R.drawable.kprev);
        nextButton.setBackgroundResource(R.drawable.knext);
        playButton.setBackgroundResource(R.drawable.kphotoplay);
        fitButton.setBackgroundResource(R.drawable.kfit);

        homeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        prevButton.setScaleType(ImageView.ScaleType.FIT_XY);
        nextButton.setScaleType(ImageView.ScaleType.FIT_XY);
        playButton.setScaleType(ImageView.ScaleType.FIT_XY);
        fitButton.setScaleType(ImageView.ScaleType.FIT_XY);

        homeButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        fitButton.setOnClickListener(clickListener);

        Context context = getActivity().getApplicationContext();
        // Opens the named options file in private mode; restorePlayback reads it right after.
        prefs = context.getSharedPreferences(getString(R.string.optionFileName), Context.MODE_PRIVATE);

        restorePlayback();


        //  뷰트리구조가 완성된후 화면에 아이템들을 표시하기 위해 ViewTreeObserver를 설정한다.
        pictureFlipper.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                // Guards against a layout pass arriving after the pager reference is gone.
                if (pictureFlipper == null) return;
                // The listener removes itself before showing the item, so it runs once; otherwise
                // every later layout pass would rebuild the adapter and reset the pages. The
                // removal method was renamed at Jelly Bean, so older versions use the old name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    pictureFlipper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    pictureFlipper.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                showCurrentItem();  // 뷰가 준비되면 첫 화면의 아이템항목을 띄워준다.
            }
        });


        // The activity forwards touch events to its registered listeners, and this one feeds them
        // to the gesture detector; it is removed in onDestroy so the activity stops calling into a
        // destroyed fragment.
        touchListener = new ListDataPage.TouchListener() {
            @Override
            public boolean onTouch(MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        ((ListDataPage)getActivity()).addTouchListener(touchListener);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ListDataPage)getActivity()).removeTouchListener(touchListener);
    }


    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.homeback:
                    // Clears both view groups before finishing the activity.
                    pictureFlipper.removeAllViews();
                    textFlipper.removeAllViews();
                    getActivity().finish();
                    break;
                case R.id.prev:
                    // Moves the index first and lets showCurrentItem clamp it and warn at either
                    // end.
                    currentIndex--;
                    showCurrentItem();
                    break;
                case R.id.next:
                    currentIndex++;
                    showCurrentItem();
                    break;
                case R.id.play:
                    togglePlayback();
                    break;
                case R.id.fit:
                    fitCurrentPage();
                    break;
            }
        }
    };


    //////////////////////////////////////////////////////////////
    // 사용자 제스츄어 처리
    //////////////////////////////////////////////////////////////

    ListDataPage.TouchListener touchListener;

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // The return value becomes the gesture detector's result for the down event, which goes
        // back to the activity. It is false after the current page has been told about the touch,
        // and true when no page view exists.
        PageItem pageItem = (PageItem)pictureFlipper.findViewWithTag(pictureFlipper.getCurrentItem());
        if (pageItem != null) {
            pageItem.handleTouchDown();
            return false;
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Marks the current page as scrolling and redraws it; the scroll is always reported as
        // consumed.
        PageItem pageItem = (PageItem)pictureFlipper.findViewWithTag(pictureFlipper.getCurrentItem());
        if (pageItem != null) {
            pageItem.setScrolling(true).refresh();
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // When the page is zoomed (scale other than 1), the fling is handled as a scroll. onScroll
        // does not read the distance arguments, so passing velocities there has no effect. At
        // scale 1 it returns true without acting, and when there is no page or an event is null it
        // returns false.
        PageItem pageItem = (PageItem)pictureFlipper.findViewWithTag(pictureFlipper.getCurrentItem());
        if (pageItem != null && e1 != null && e2 != null) {
            if (pageItem.getScale() != 1f) {
                return onScroll(e1, e2, velocityX, velocityY);
            }
        }
        else
            return false;
        return true;
    }

    //  페이지 스크롤 상태 변화는 처리하지 않는다.
    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
