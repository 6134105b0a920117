package com.sydadex.fastfield;

import android.app.Service;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sydadex.fastfield.databinding.ActivityDrawingBinding;
import com.sydadex.fastfield.dialog.DrawingPhotoNotesDialog;
import com.sydadex.fastfield.enums.DrawingTool;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.model.TextAnnotation;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.ImageUtils;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.viewmodels.DrawingViewModel;
import com.sydadex.fastfield.views.DrawingView;
import com.sydadex.fastfield.views.TextAnnotationView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits a capture_ copy of a form photo: a drawing overlay on a base image, with movable text
 * annotations. The result is returned to the caller through the launching intent.
 */
public class DrawingActivity extends AppCompatActivity implements DrawingPhotoNotesDialog.NotesDialogListener {

    private static final String TAG = "DrawingActivity";

    //region Properties

    private String mMediaDirectory;
    private String mBaseImageFileNameWithExt;
    private String mComment;
    private int mPosition;
    private Field mField;
    private boolean mInlinePhoto;

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mPrefsEdit;
    private String mColorMenuItemKey;
    private String mLineMenuItemKey;
    private String mToolMenuItemKey;
    private String mLastToolKey;
    private String mLastPaintColorKey;
    private String mLastLineSizeKey;
    private String mLastColorPaletteIconKey;
    private int mCurrentUserId;
    private Bitmap mOverlayImage;

    // ViewModel for managing drawing state (base image, eraser mode, paint color, undo stack)
    private DrawingViewModel viewModel;

    private DrawingView drawView;
    private ImageView imageView;

    List<String> pickerItems = null;

    // Text annotation views currently on the canvas
    private final List<TextAnnotationView> textAnnotationViews = new ArrayList<>();

    //endregion

    //region Activity Life Cycle Events

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowCompat.enableEdgeToEdge(getWindow());

        Bundle extras = getIntent().getExtras();

        // guard against loss of Global State due to being in background for too long
        if (GlobalState.getInstance().currentForm == null) {
            // Respond to null app state
            LibraryUtils.handleActivityNullFormState(this, savedInstanceState, true);
            // handleActivityNullFormState may finish the activity. Returning here prevents the
            // code below from reading a null currentForm.
            if (isFinishing()) return;
        }
        mPrefs = GlobalState.getInstance().getSharedPreferences();
        mPrefsEdit = mPrefs.edit();
        mCurrentUserId = GlobalState.getInstance().getCurrentUserId();
        // Keys start with the user id so each user keeps separate settings. For user 42 this gives
        // "42_drawingLastColorMenuItem".
        mColorMenuItemKey = String.format("%s%s", mCurrentUserId, "_drawingLastColorMenuItem");
        mLineMenuItemKey = String.format("%s%s", mCurrentUserId, "_drawingLastLineMenuItem");
        mLastToolKey = String.format("%s%s", mCurrentUserId, "_drawingLastTool");
        mToolMenuItemKey = String.format("%s%s", mCurrentUserId, "_drawingLastToolMenuItem");
        mLastPaintColorKey = String.format("%s%s", mCurrentUserId, "_drawingLastPaintColor");
        mLastLineSizeKey = String.format("%s%s", mCurrentUserId, "_drawingLastLineSize");
        mLastColorPaletteIconKey = String.format("%s%s", mCurrentUserId, "_drawingLastColorPaletteIcon");

        if (extras != null) {
            String reportFieldKey = extras.getString("fieldKey");
            String parentFieldKey = extras.getString("parentFieldKey");
            if (parentFieldKey != null) {
                mField = GlobalState.getInstance().currentForm.getSubFormField(parentFieldKey, reportFieldKey);
            } else {
                mField = GlobalState.getInstance().currentForm.getField(reportFieldKey);
            }
            mMediaDirectory = extras.getString("mediaDirectory");
            mBaseImageFileNameWithExt = extras.getString("photo");
            mInlinePhoto = extras.getBoolean("inlinePhoto");
            mPosition = extras.getInt("position");
            mComment = extras.getString("comment");
        }

        // restore state in case OS destroyed activity after backgrounding
        if (savedInstanceState != null) {
            // The saved comment wins over the extra so notes edited before recreation are kept.
            mComment = savedInstanceState.getString("comment");
        }

        // Initialize ViewModel for managing drawing state (eraser, paint color, undo stack)
        viewModel = new ViewModelProvider(this).get(DrawingViewModel.class);

        // Wire text annotation undo/redo callback
        viewModel.setTextUndoListener(new DrawingViewModel.TextUndoListener() {
            @Override
            public void onTextUndoCreate(@NonNull TextAnnotation annotation) {
                // Undoing a create and redoing a delete both remove the view and the model. The
                // flag then reflects whether any overlay views remain.
                removeTextAnnotationViewById(annotation.getId());
                viewModel.getTextAnnotations().remove(annotation);
                drawView.setHasTextAnnotations(!textAnnotationViews.isEmpty());
            }

            @Override
            public void onTextRedoCreate(@NonNull TextAnnotation annotation) {
                // Views re-added by undo or redo are not focused, so the keyboard does not open.
                viewModel.getTextAnnotations().add(annotation);
                addTextAnnotationView(annotation, false);
            }

            @Override
            public void onTextUndoDelete(@NonNull TextAnnotation annotation) {
                viewModel.getTextAnnotations().add(annotation);
                addTextAnnotationView(annotation, false);
            }

            @Override
            public void onTextRedoDelete(@NonNull TextAnnotation annotation) {
                removeTextAnnotationViewById(annotation.getId());
                viewModel.getTextAnnotations().remove(annotation);
                drawView.setHasTextAnnotations(!textAnnotationViews.isEmpty());
            }
        });

        // Inflate layout using Data Binding
        ActivityDrawingBinding binding = ActivityDrawingBinding.inflate(getLayoutInflater());
        binding.setViewmodel(viewModel);
        binding.setLifecycleOwner(this); // Required for LiveData updates to work
        setContentView(binding.getRoot());

        // adjust Toolbar padding to push title below status bar when edge-to-edge
        Toolbar toolbar = findViewById(R.id.drawing_activity_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle(R.string.photo_draw);
            toolbar.setTitleTextColor(Color.WHITE);
        }
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Only the top and side insets are applied. The toolbar keeps its own bottom padding.
            v.setPadding(insets.left, insets.top, insets.right, v.getPaddingBottom());
            return windowInsets;
        });

        // transparent navigation bar with dark icons on API 26+, black navigation bar otherwise
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            // The light navigation bar flag only exists from API 26. It gives dark icons on the
            // transparent bar.
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // load base and overlay images
        initializeFiles();

        // get references to views
        imageView = findViewById(R.id.imageView);
        drawView = findViewById(R.id.draw_view);
        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);

        // Create popup menus anchored to bottom nav for drawing tools, line size, colors, and more options
        PopupMenu toolsMenu = new PopupMenu(DrawingActivity.this, bottomNav);
        PopupMenu linesMenu = new PopupMenu(DrawingActivity.this, bottomNav);
        PopupMenu colorsMenu = new PopupMenu(DrawingActivity.this, bottomNav);
        PopupMenu moreMenu = new PopupMenu(DrawingActivity.this, bottomNav);

        // Must run before the performIdentifierAction calls and the line icon tint below. Both
        // read their starting values from the ViewModel.
        loadLastUsedDrawingSettings();

        drawView.setOnTextTapListener(new DrawingView.OnTextTapListener() {
            @Override
            public void onTextTap(float docX, float docY) {
                unfocusAllTextAnnotations();
                // A tap creates a 150x48 dp box. A drag uses the dragged size, but never less than
                // 48x32 dp.
                float defaultWidth = ImageUtils.convertDpToPixel(150f);
                float defaultHeight = ImageUtils.convertDpToPixel(48f);
                createTextAnnotation(docX, docY, defaultWidth, defaultHeight);
            }

            @Override
            public void onTextDrag(float docX, float docY, float docWidth, float docHeight) {
                unfocusAllTextAnnotations();
                float minWidth = ImageUtils.convertDpToPixel(48f);
                float minHeight = ImageUtils.convertDpToPixel(32f);
                createTextAnnotation(docX, docY, Math.max(docWidth, minWidth), Math.max(docHeight, minHeight));
            }
        });

        // adjust size of base view and drawing view after initial layout
        drawView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays attached until imageView has a non-zero size, then it removes
                // itself.
                if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {

                    Point baseImageSize = ImageUtils.getDisplayedImageSize(imageView);
                    int frameLayoutHeight = baseImageSize.y;
                    int frameLayoutWidth = baseImageSize.x;

                    // Store the stable initial size on the ViewModel (survives config changes)
                    viewModel.setInitialBaseImageSize(baseImageSize);

                    // set height and width of framelayout (container for base view and drawing view)
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) drawView.getLayoutParams();
                    params.height = frameLayoutHeight;
                    params.width = frameLayoutWidth;
                    drawView.setLayoutParams(params);

                    // base new drawing bitmap at adjusted size if not already loaded from ViewModel
                    if (viewModel.getDrawingBitmap().getValue() == null) {
                        // Only the height is compared, so an overlay with matching height but
                        // different width is used unscaled.
                        if (mOverlayImage != null && mOverlayImage.getHeight() != frameLayoutHeight) {
                            Bitmap resizedOverlay = Bitmap.createScaledBitmap(mOverlayImage, frameLayoutWidth, frameLayoutHeight, false);
                            viewModel.setDrawingBitmap(resizedOverlay);
                        } else if (mOverlayImage != null) {
                            viewModel.setDrawingBitmap(mOverlayImage);
                        } else {
                            // A new ARGB_8888 bitmap starts fully transparent, so the base image
                            // shows through.
                            viewModel.setDrawingBitmap(Bitmap.createBitmap(frameLayoutWidth, frameLayoutHeight, Bitmap.Config.ARGB_8888));
                        }
                    }

                    // Set the scale factor on DrawingView
                    Point originalBaseImage = viewModel.getInitialBaseImageSize();
                    if (originalBaseImage != null && !baseImageSize.equals(originalBaseImage.x, originalBaseImage.y)) {

                        // Calculate scaling factors
                        float scaleX = (float) frameLayoutWidth / (float) originalBaseImage.x;
                        float scaleY = (float) frameLayoutHeight / (float) originalBaseImage.y;

                        // Tell the DrawingView about the scaling
                        drawView.setCanvasScale(scaleX, scaleY);
                    } else {
                        // No scaling if the frame isn't known or no adjustment is needed
                        drawView.setCanvasScale(1.0f, 1.0f);
                    }

                    // set position of framelayout relative to imageview
                    drawView.setX((imageView.getWidth() - frameLayoutWidth) / 2f);
                    drawView.setY((imageView.getHeight() - frameLayoutHeight) / 2f);

                    // restore text annotation overlay views (e.g. after rotation)
                    restoreTextAnnotationViews();

                    // Ensure correct line menu icon colors based on ViewModel's active line menu item
                    resetLineMenuColors(linesMenu.getMenu(), viewModel.getActiveLineMenuItem());

                    // remove listener so this does not run again on every layout pass
                    drawView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // set tint to null to display colors of icon
        bottomNav.setItemIconTintList(null);

        // Setup bottom navigation menu clicks
        bottomNav.setOnNavigationItemSelectedListener(item -> {
            int menuItem = item.getItemId();

            if (menuItem == R.id.menu_drawing_item_undo) {
                viewModel.undoLast();  // Use ViewModel's undo method
                return true;

            } else if (menuItem == R.id.menu_drawing_item_tool) {
                toolsMenu.show();
                return true;

            } else if (menuItem == R.id.menu_drawing_item_line) {
                linesMenu.show();
                return true;

            } else if (menuItem == R.id.menu_drawing_item_color) {
                colorsMenu.show();
                return true;

            } else if (menuItem == R.id.menu_drawing_item_more) {
                moreMenu.show();
                return true;
            }
            // Unknown items are still consumed.
            return true;
        });

        toolsMenu.inflate(R.menu.menu_drawing_tools);
        forceShowIcons(toolsMenu);
        toolsMenu.setOnMenuItemClickListener(toolChosen -> {
            // Any unmatched item falls back to the default tool.
            DrawingTool selectedDrawingTool = DrawingViewModel.DEFAULT_TOOL;
            int drawingMenuItem = toolChosen.getItemId();
            if (drawingMenuItem == R.id.drawing_tool_pen) {
                selectedDrawingTool = DrawingTool.PEN;
            } else if (drawingMenuItem == R.id.drawing_tool_highlighter) {
                selectedDrawingTool = DrawingTool.HIGHLIGHTER;
            } else if (drawingMenuItem == R.id.drawing_tool_line) {
                selectedDrawingTool = DrawingTool.LINE;
            } else if (drawingMenuItem == R.id.drawing_tool_arrow) {
                selectedDrawingTool = DrawingTool.ARROW;
            } else if (drawingMenuItem == R.id.drawing_tool_circle) {
                selectedDrawingTool = DrawingTool.CIRCLE;
            } else if (drawingMenuItem == R.id.drawing_tool_rectangle) {
                selectedDrawingTool = DrawingTool.RECTANGLE;
            } else if (drawingMenuItem == R.id.drawing_tool_text) {
                selectedDrawingTool = DrawingTool.TEXT;
            } else if (drawingMenuItem == R.id.drawing_tool_eraser) {
                selectedDrawingTool = DrawingTool.ERASER;
                viewModel.setEraseMode(true);
            } else if (drawingMenuItem == R.id.drawing_tool_pan_zoom) {
                selectedDrawingTool = DrawingTool.PANZOOM;
            }
            if (selectedDrawingTool != DrawingTool.TEXT) {
                unfocusAllTextAnnotations();
            }
            viewModel.setActiveTool(selectedDrawingTool);
            // The tool is stored by enum constant name and restored with valueOf. Renaming a
            // DrawingTool constant makes old saved values fall back to the default tool.
            mPrefsEdit.putString(mLastToolKey, selectedDrawingTool.toString()).apply();
            viewModel.setActiveToolMenuItem(toolChosen.getItemId());
            // Menu items are stored by resource entry name, not numeric id, because generated ids
            // can change between builds. The loader maps the name back with getIdentifier.
            mPrefsEdit.putString(mToolMenuItemKey, getResources().getResourceEntryName(toolChosen.getItemId())).apply();
            // Update bottom menu nav item icon to the chosen tool icon
            bottomNav.getMenu().findItem(R.id.menu_drawing_item_tool).setIcon(toolChosen.getIcon());
            return true;
        });

        // starting tool menu item
        toolsMenu.getMenu().performIdentifierAction(viewModel.getActiveToolMenuItem(), 0);

        linesMenu.inflate(R.menu.menu_drawing_lines);
        forceShowIcons(linesMenu);

        Menu lineMenu = linesMenu.getMenu();

        // Assign drawing color to the line widths in the popup menu
        // Set tint of selected line size menu item
        DrawableCompat.setTint(lineMenu.getItem(viewModel.getSelectedLineSize().getValue()).getIcon(),
                viewModel.getCurrentPaintColor());
        linesMenu.setOnMenuItemClickListener(item -> {
            // drawing_line_1..10 map to 0..9, matching each item's position. Unmatched ids keep 1.
            int lineSize = 1;
            int selectedLineItemId = item.getItemId();
            if (selectedLineItemId == R.id.drawing_line_1) {
                lineSize = 0;
            } else if (selectedLineItemId == R.id.drawing_line_2) {
                lineSize = 1;
            } else if (selectedLineItemId == R.id.drawing_line_3) {
                lineSize = 2;
            } else if (selectedLineItemId == R.id.drawing_line_4) {
                lineSize = 3;
            } else if (selectedLineItemId == R.id.drawing_line_5) {
                lineSize = 4;
            } else if (selectedLineItemId == R.id.drawing_line_6) {
                lineSize = 5;
            } else if (selectedLineItemId == R.id.drawing_line_7) {
                lineSize = 6;
            } else if (selectedLineItemId == R.id.drawing_line_8) {
                lineSize = 7;
            } else if (selectedLineItemId == R.id.drawing_line_9) {
                lineSize = 8;
            } else if (selectedLineItemId == R.id.drawing_line_10) {
                lineSize = 9;
            }
            viewModel.setSelectedLineSize(lineSize);
            // save line size so it can be restored next time the user opens the drawing screen
            mPrefsEdit.putInt(mLastLineSizeKey, lineSize ).apply();
            viewModel.setActiveLineMenuItem(item.getItemId());
            mPrefsEdit.putString(mLineMenuItemKey, getResources().getResourceEntryName(item.getItemId())).apply();
            DrawableCompat.setTint(item.getIcon(), viewModel.getCurrentPaintColor() );
            // After this, only the chosen line icon carries the paint color and every other line
            // icon is gray.
            resetLineMenuColors(lineMenu, item.getItemId());
            return true;
        });

        // starting line menu item
        linesMenu.getMenu().performIdentifierAction(viewModel.getActiveLineMenuItem(), 0);

        colorsMenu.inflate(R.menu.menu_drawing_colors);
        forceShowIcons(colorsMenu);

        MenuItem colorMenuItem = bottomNav.getMenu().findItem(R.id.menu_drawing_item_color);

        // get name of color palette icon resource and set icon
        if (mPrefs != null && mCurrentUserId > 0) {
            String colorPaletteIconFileName = "palette_red";
            try {
                colorPaletteIconFileName = mPrefs.getString(mLastColorPaletteIconKey, "palette_red");
            } catch (ClassCastException classCastException) {
                int oldColorPaletteIcon = mPrefs.getInt(mLastColorPaletteIconKey, 0);
                try {
                    if (oldColorPaletteIcon != 0) {
                        colorPaletteIconFileName = getResources().getResourceEntryName(oldColorPaletteIcon);
                    }
                } catch (Exception ignored) {
                    // Resource not found
                }
                // remove the stored int
                mPrefsEdit.remove(mLastColorPaletteIconKey).apply();
            }

            int colorPaletteIconResourceId = getResources().getIdentifier(colorPaletteIconFileName, "drawable", getPackageName());
            // A stored name with no matching drawable falls back to palette_red.
            if (colorPaletteIconResourceId == 0) {
                colorPaletteIconResourceId = R.drawable.palette_red;
            }
            colorMenuItem.setIcon(colorPaletteIconResourceId);
        }

        colorsMenu.setOnMenuItemClickListener(colorChosen -> {
            // Red is the fallback. The red branch keeps the palette_red icon name.
            int color = Color.RED;
            String colorPaletteIconFileName = "palette_red";
            int colorChosenId = colorChosen.getItemId();

            if (colorChosenId == R.id.drawing_color_red) {
                color = getResources().getColor(R.color.red);
            } else if (colorChosenId == R.id.drawing_color_blue) {
                color = getResources().getColor(R.color.blue);
                colorPaletteIconFileName = "palette_blue";
            } else if (colorChosenId == R.id.drawing_color_black) {
                color = getResources().getColor(R.color.black);
                colorPaletteIconFileName = "palette_black";
            } else if (colorChosenId == R.id.drawing_color_gray) {
                color = getResources().getColor(R.color.gray);
                colorPaletteIconFileName = "palette_gray";
            } else if (colorChosenId == R.id.drawing_color_yellow) {
                color = getResources().getColor(R.color.yellow);
                colorPaletteIconFileName = "palette_yellow";
            } else if (colorChosenId == R.id.drawing_color_white) {
                color = getResources().getColor(R.color.white);
                colorPaletteIconFileName = "palette_white";
            } else if (colorChosenId == R.id.drawing_color_green) {
                color = getResources().getColor(R.color.green);
                colorPaletteIconFileName = "palette_green";
            } else if (colorChosenId == R.id.drawing_color_purple) {
                color = getResources().getColor(R.color.purple);
                colorPaletteIconFileName = "palette_purple";
            } else if (colorChosenId == R.id.drawing_color_orange) {
                color = getResources().getColor(R.color.orange);
                colorPaletteIconFileName = "palette_orange";
            } else if (colorChosenId == R.id.drawing_color_brown) {
                color = getResources().getColor(R.color.brown);
                colorPaletteIconFileName = "palette_brown";
            }

            // Update the ViewModel's current paint color
            viewModel.setCurrentPaintColor(String.valueOf(color));
            // save selected color so it can be restored next time the user opens the drawing screen
            mPrefsEdit.putInt(mLastPaintColorKey, color ).apply();

            int colorPaletteIconResourceId = getResources().getIdentifier(colorPaletteIconFileName, "drawable", getPackageName());

            if (colorPaletteIconResourceId != 0) {
                colorMenuItem.setIcon(colorPaletteIconResourceId);
            }

            // Save the color palette icon file name so it can be restored next time the user opens the drawing screen
            mPrefsEdit.putString(mLastColorPaletteIconKey, colorPaletteIconFileName).apply();

            viewModel.setActiveColorsMenuItem(colorChosen.getItemId());
            mPrefsEdit.putString(mColorMenuItemKey, getResources().getResourceEntryName(colorChosen.getItemId())).apply();

            // reset line colors so that the line size selected now has the tint of the chosen color
            Menu menu = linesMenu.getMenu();
            // Only the icon at the current line-size index is re-tinted. The other icons keep
            // their gray.
            for (int i = 0; i < menu.size(); i++) {
                if (drawView.getSelectedLineSize() == i) {
                    DrawableCompat.setTint(menu.getItem(i).getIcon(), viewModel.getCurrentPaintColor());
                }
            }
            return true;
        });

        // starting color palette menu item
        colorsMenu.getMenu().performIdentifierAction(viewModel.getActiveColorsMenuItem(), 0);

        moreMenu.inflate(R.menu.menu_drawing_more);
        forceShowIcons(moreMenu);

        // hide retake photo option if neither camera nor photo library is enabled for the field
        if (mField == null ||
                (!mField.getCameraEnabled() && !mField.getPhotoLibraryEnabled())) {
            moreMenu.getMenu().findItem(R.id.drawing_more_retake_photo).setVisible(false);
            moreMenu.getMenu().findItem(R.id.drawing_more_retake_photo).setEnabled(false);
        }

        moreMenu.setOnMenuItemClickListener(item -> {

            int moreMenuSelection = item.getItemId();
            if (moreMenuSelection == R.id.drawing_more_clear_drawing) {

                AlertDialog.Builder clearDrawingAlertBuilder = new AlertDialog.Builder(DrawingActivity.this);
                clearDrawingAlertBuilder.setTitle(R.string.clear_drawing_prompt);
                clearDrawingAlertBuilder.setMessage(R.string.clear_drawing_confirmation);
                clearDrawingAlertBuilder.setPositiveButton(R.string.clear_uc, (dialog, which) -> {
                    // Reset drawing bitmap to transparent using ViewModel
                    Bitmap currentDrawing = viewModel.getDrawingBitmap().getValue();
                    // The blank bitmap keeps the current drawing's size so the layout and scale
                    // stay valid.
                    viewModel.setDrawingBitmap(Bitmap.createBitmap(currentDrawing.getWidth(),
                            currentDrawing.getHeight(), Bitmap.Config.ARGB_8888));
                    // Clear the view's drawn paths
                    drawView.clearDrawing();
                    // Remove all text annotations
                    removeAllTextAnnotations();
                });
                clearDrawingAlertBuilder.setNegativeButton(R.string.cancel_uc, (dialog, which) -> {
                    // do nothing
                });
                // Showing a dialog on a finishing or destroyed activity fails because its window
                // is gone.
                if (!isFinishing() && !isDestroyed()) {
                    clearDrawingAlertBuilder.show();
                }
            } else if (moreMenuSelection == R.id.drawing_more_redo) {
                viewModel.redoUndo();
            } else if (moreMenuSelection == R.id.drawing_more_retake_photo) {
                showRetakePhotoPickerOptions();
            } else {
                // Unhandled items are reported as not consumed.
                return false;
            }
            return true;
        });
    }

    /**
     * Uses reflection to call setForceShowIcon on the PopupMenu's private mPopup helper so icons
     * appear. Any failure is only logged, and the menu then shows without icons.
     */
    private void forceShowIcons(PopupMenu popupMenu) {

        try {
            java.lang.reflect.Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (java.lang.reflect.Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception exception) {
            Utilities.logError(TAG, String.format("forceShowIcons: %s", exception.getMessage()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_drawing_options, menu);
        // notes are only available for multi-photo picker fields
        if (mField != null && !mField.getFieldType().equals(FieldType.MULTI_PHOTO_PICKER)) {
            menu.findItem(R.id.menu_drawing_options_notes).setVisible(false);
            menu.findItem(R.id.menu_drawing_options_notes).setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int menuId = item.getItemId();
        GlobalState globalState = GlobalState.getInstance();
        // Home and Done both save and finish through SavePhotoFilesTask. If currentForm is null,
        // neither one does anything.
        if (globalState.currentForm != null && (menuId == android.R.id.home
                || menuId == R.id.menu_drawing_action_done)) {
            String mediaDirectory = globalState.currentForm.mediaDirectory();
            new SavePhotoFilesTask(DrawingActivity.this, mediaDirectory).execute();
        } else if (menuId == R.id.menu_drawing_options_notes) {
            DrawingPhotoNotesDialog drawingPhotoNotesDialog = new DrawingPhotoNotesDialog(mComment);
            drawingPhotoNotesDialog.show(getSupportFragmentManager(), "notesDialog");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNotesDialogTextUpdate(String notesText) {
        // Kept so it is returned by cleanupAndFinish and saved in onSaveInstanceState.
        mComment = notesText;
    }

    private void showRetakePhotoPickerOptions() {
        pickerItems = new ArrayList<>();
        // With both sources enabled the user picks one. Index 0 is camera and 1 is library,
        // matching the order items are added.
        if (mField.getCameraEnabled() && mField.getPhotoLibraryEnabled()) {
            pickerItems.add(getString(R.string.camera_uc));
            pickerItems.add(getString(R.string.photo_library_uc));

            CharSequence[] photoChooser = pickerItems.toArray(new CharSequence[0]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.retake_photo);
            builder.setItems(photoChooser, (dialog, which) -> {

                if (which == 0) {
                    // selected camera
                    getIntent().putExtra("retakeOldFileNameWithExt", mBaseImageFileNameWithExt);
                    setResult(Constants.RESULT_RETAKE_PHOTO_CAMERA, getIntent());
                    finish();
                } else if (which == 1) {
                    // selected photo library
                    getIntent().putExtra("retakeOldFileNameWithExt", mBaseImageFileNameWithExt);
                    setResult(Constants.RESULT_RETAKE_PHOTO_LIBRARY, getIntent());
                    finish();
                }
            });
            builder.setPositiveButton(R.string.cancel_uc, (dialog, which) -> {
                // do nothing
            });
            AlertDialog dialog = builder.create();

            if (!DrawingActivity.this.isFinishing() && !DrawingActivity.this.isDestroyed()) {
                dialog.show();
            }
        } else if (mField.getPhotoLibraryEnabled()) {
            pickerItems.add(getString(R.string.photo_library_uc));
            // only the photo library is allowed, so skip the picker dialog
            ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, mPosition);
            setResult(Constants.RESULT_RETAKE_PHOTO_LIBRARY, getIntent());
            finish();
        } else {
            // only the camera is allowed, so skip the picker dialog
            ImageUtils.deleteFormFieldPhoto(GlobalState.getInstance().currentForm, mField, mPosition);
            setResult(Constants.RESULT_RETAKE_PHOTO_CAMERA, getIntent());
            finish();
        }
    }

    // tints all line icons except the selected line size gray
    private void resetLineMenuColors(Menu menu, int selectedId) {
       for (int i = 0; i < menu.size(); i++) {

            // this if statement ensures that when the activity is recreated after a screen rotate
            // that the saved line size maintains its color assigned to the selected drawing color
            if (menu.getItem(i).getItemId() != selectedId) {
                DrawableCompat.setTint(menu.getItem(i).getIcon(), getResources().getColor(R.color.lineSelectorGray));
            }
        }
    }

    /**
     * Loads only when the ViewModel has no base image, so recreation after rotation reuses the
     * decoded bitmaps.
     */
    private void initializeFiles() {

        // Only load if we don't already have a base image (e.g. after config change)
        if (viewModel.getBaseImage().getValue() == null) {

            // the drawing works on a capture_ copy of the original file

            // if capture_ copy doesn't exist, create it from the original file
            String captureFileNameWithExt = String.format("capture_%s", mBaseImageFileNameWithExt);
            File captureJPG = new File(mMediaDirectory, captureFileNameWithExt);
            if (!captureJPG.exists()) {
                try {
                    // A failed copy is only logged, so the decode below may find no file.
                    Utilities.copyFile(new File(mMediaDirectory, mBaseImageFileNameWithExt), captureJPG);
                } catch (IOException e) {
                    Utilities.logException(e);
                }
            }

            // use the capture_*.png if it exists, otherwise the capture_ copy of the original
            String capturePhotoJPGFileName = String.format("capture_%s", mBaseImageFileNameWithExt);
            // Case-insensitive .jpg/.jpeg is swapped for .png. For example, "IMG.JPG" gives
            // "capture_IMG.png", and .png names are left unchanged.
            String capturePhotoPNGFileName = String.format("capture_%s", mBaseImageFileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$", ".png"));
            String fileBeingUsed = new File(mMediaDirectory, capturePhotoPNGFileName).exists() ? capturePhotoPNGFileName : capturePhotoJPGFileName;

            // store the base image in the viewModel
            Bitmap captureImageBitmap = ImageUtils.decodeSampledBitmapFromPath(mMediaDirectory, fileBeingUsed, 1024, 1024);
            viewModel.setBaseImage(captureImageBitmap);

            // store overlay image so that drawings will be loaded once the layout is finished loading
            String mOverlayImagePath = String.format("overlay_%s", mBaseImageFileNameWithExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$", ".png"));
            File mOverlayImageFile = new File(mMediaDirectory, mOverlayImagePath);
            if (mOverlayImageFile.exists()) {
                mOverlayImage = ImageUtils.decodeSampledBitmapFromPath(mOverlayImageFile.getPath(), 1024, 1024);

                // Check if the bitmap is null before making it mutable
                if (mOverlayImage != null) {
                    // A mutable ARGB_8888 copy is made because the overlay becomes the drawing
                    // bitmap that is painted on.
                    mOverlayImage = mOverlayImage.copy(Bitmap.Config.ARGB_8888, true);
                }
            }
        }
    }

    private void loadLastUsedDrawingSettings() {
        // restore last used drawing settings from user preferences
        if (mPrefs != null && mCurrentUserId > 0) {
            int touchedColorsMenuId = 0;
            try {
                String touchedColorsMenuName = mPrefs.getString(mColorMenuItemKey, null);
                if (touchedColorsMenuName != null) {
                    // A saved name that no longer matches an id falls back to the default item.
                    // With no saved name, the ViewModel value is left unchanged.
                    touchedColorsMenuId = getResources().getIdentifier(touchedColorsMenuName, "id", getPackageName());
                    if (touchedColorsMenuId == 0) {
                        touchedColorsMenuId = DrawingViewModel.DEFAULT_COLORS_MENU_ITEM;
                    }
                    viewModel.setActiveColorsMenuItem(touchedColorsMenuId);
                }
            } catch (ClassCastException classCastException) {
                // Fallback for old integer preferences
                int oldTouchedColorsMenuId = mPrefs.getInt(mColorMenuItemKey, DrawingViewModel.DEFAULT_COLORS_MENU_ITEM);
                viewModel.setActiveColorsMenuItem(oldTouchedColorsMenuId);
                // remove the stored int
                mPrefsEdit.remove(mColorMenuItemKey).apply();
            }

            int touchedLineMenuId = 0;
            try {
                String touchedLineMenuName = mPrefs.getString(mLineMenuItemKey, null);
                if (touchedLineMenuName != null) {
                    touchedLineMenuId = getResources().getIdentifier(touchedLineMenuName, "id", getPackageName());
                    if (touchedLineMenuId == 0) {
                        touchedLineMenuId = DrawingViewModel.DEFAULT_LINE_MENU_ITEM;
                    }
                    viewModel.setActiveLineMenuItem(touchedLineMenuId);
                }
            } catch (ClassCastException classCastException) {
                // Fallback for old integer preferences
                int oldTouchedLineMenuId = mPrefs.getInt(mLineMenuItemKey, DrawingViewModel.DEFAULT_LINE_MENU_ITEM);
                viewModel.setActiveLineMenuItem(oldTouchedLineMenuId);
                // remove the stored int
                mPrefsEdit.remove(mLineMenuItemKey).apply();
            }

            // Restore the last used tool
            if (mPrefs.contains(mLastToolKey)) {
                try {
                    DrawingTool selectedDrawingTool = DrawingTool
                            .valueOf(mPrefs.getString(mLastToolKey, DrawingViewModel.DEFAULT_TOOL.toString()));
                    viewModel.setActiveTool(selectedDrawingTool);
                } catch (IllegalArgumentException illegalArgumentException) {
                    // if enum tool for any reason is not found, use the default tool
                    viewModel.setActiveTool(DrawingViewModel.DEFAULT_TOOL);
                }
            }

            // Restore selected drawing tool menu item
            int touchedToolsMenuId = 0;
            try {
                String touchedToolsMenuName = mPrefs.getString(mToolMenuItemKey, null);
                if (touchedToolsMenuName != null) {
                    touchedToolsMenuId = getResources().getIdentifier(touchedToolsMenuName, "id", getPackageName());
                    if (touchedToolsMenuId == 0) {
                        touchedToolsMenuId = DrawingViewModel.DEFAULT_TOOL_MENU_ITEM;
                    }
                    viewModel.setActiveToolMenuItem(touchedToolsMenuId);
                }
            } catch (ClassCastException classCastException) {
                // Fallback for old integer preferences
                int oldTouchedToolsMenuId = mPrefs.getInt(mToolMenuItemKey, DrawingViewModel.DEFAULT_TOOL_MENU_ITEM);
                viewModel.setActiveToolMenuItem(oldTouchedToolsMenuId);
                // remove the stored int
                mPrefsEdit.remove(mToolMenuItemKey).apply();
            }

            // Restore paint color
            if (mPrefs.contains(mLastPaintColorKey)) {
                viewModel.setCurrentPaintColor(mPrefs.getInt(mLastPaintColorKey, Color.RED));
            }

            // Restore line size
            if (mPrefs.contains(mLastLineSizeKey)) {
                // Line size 1 is the same default used by the line menu listener.
                viewModel.setSelectedLineSize(mPrefs.getInt(mLastLineSizeKey, 1));
            }
        }
    }

    /**
     * create a new text annotation at the given document-space position and display
     * it as an editable overlay on the canvas
     */
    private void createTextAnnotation(float docX, float docY, float width, float height) {
        // assign a unique ID using the ViewModel so IDs persist across config changes
        long uniqueId = viewModel.getNextAnnotationId();
        // The counter lives in the ViewModel, so ids stay unique after the activity is recreated.
        viewModel.setNextAnnotationId(uniqueId + 1L);

        // create the data model with empty text
        TextAnnotation textAnnotation = new TextAnnotation(
                uniqueId,
                "",
                new PointF(docX, docY),
                width,
                height,
                0f, // rotation
                viewModel.getCurrentPaintColor(),
                18f // default font size sp
        );

        // add to the unified ViewModel list
        viewModel.getTextAnnotations().add(textAnnotation);

        // create the visual overlay view
        addTextAnnotationView(textAnnotation, true);

        // also record in drawn path list for undo/redo ordering
        List<DrawingView.DrawAction> pathList = viewModel.getDrawnPathList().getValue();
        if (pathList != null) {
            // false marks a create entry, and onTextAnnotationDelete adds true for delete. A new
            // list is set so LiveData observers get a new instance.
            pathList.add(new DrawingView.DrawAction(textAnnotation, false));
            viewModel.setDrawnPathList(new ArrayList<>(pathList));
        }
    }

    /**
     * create a TextAnnotationView overlay for the given model and add it to the frame layout
     *
     * @param annotation the model
     * @param autoOpenInput if true the new annotation view is focused for text input
     */
    private void addTextAnnotationView(@NonNull TextAnnotation annotation, boolean autoOpenInput) {
        FrameLayout container = findViewById(R.id.drawing_frame_container);
        if (container == null) return;

        // read scale factors from the drawing view
        PointF scale = drawView.getCanvasScale();
        // The smaller of the two scale factors is passed to the view. Zero or negative values fall
        // back to 1.
        float minScale = Math.min(scale.x, scale.y);
        if (minScale <= 0) minScale = 1.0f;

        TextAnnotationView annotationView = new TextAnnotationView(
                this,
                annotation,
                minScale,
                deletedAnnotation -> onTextAnnotationDelete(deletedAnnotation),
                DrawingActivity.this::onTextAnnotationModified,
                DrawingActivity.this::onTextAnnotationFocusRequested
        );

        // position the view so the inner EditText aligns with the visual annotation rect
        // offset by halfHandlePx to account for the handle overhang around the EditText
        float halfHandlePx = annotationView.getHalfHandlePx();
        // Document to screen: drawView.x + doc.x * scale.x - halfHandlePx. With drawView.x 90,
        // doc.x 100, scale 0.5 and halfHandlePx 12, the view lands at x = 128.
        annotationView.setX(drawView.getX() + annotation.getPosition().x * scale.x - halfHandlePx);
        annotationView.setY(drawView.getY() + annotation.getPosition().y * scale.y - halfHandlePx);

        // apply saved rotation (e.g. after Activity recreation)
        annotationView.setRotation(annotation.getRotation());

        container.addView(annotationView);
        textAnnotationViews.add(annotationView);
        drawView.setHasTextAnnotations(true);

        // focus the new annotation for text input if requested
        if (autoOpenInput) {
            annotationView.focus();
        }
    }

    /**
     * recreate TextAnnotationView overlays for all text annotations in the ViewModel
     */
    private void restoreTextAnnotationViews() {
        List<TextAnnotation> allAnnotations = viewModel.getTextAnnotations();
        // Skips when there is nothing to restore or the views already exist. This keeps a repeated
        // call from adding duplicate overlays.
        if (allAnnotations.isEmpty() || !textAnnotationViews.isEmpty()) return;

        for (TextAnnotation annotation : allAnnotations) {
            addTextAnnotationView(annotation, false);
        }
    }

    private void onTextAnnotationDelete(TextAnnotationView annotationView) {

        // capture a snapshot of the annotation before removal so the delete action
        // in the drawn-path list preserves the original undo data even if the same
        // model object is later reused (e.g. undo re-adds it to the ViewModel list)
        TextAnnotation deletedSnapshot = annotationView.getAnnotation().snapshot();

        // remove from overlay layout and tracking list
        FrameLayout frameLayout = findViewById(R.id.drawing_frame_container);

        if (frameLayout != null) frameLayout.removeView(annotationView);
        textAnnotationViews.remove(annotationView);

        // remove from the unified ViewModel list
        viewModel.getTextAnnotations().remove(annotationView.getAnnotation());
        drawView.setHasTextAnnotations(!textAnnotationViews.isEmpty());

        // add a DELETE action to the drawn-path list for undo
        List<DrawingView.DrawAction> pathList = viewModel.getDrawnPathList().getValue();
        if (pathList != null) {
            pathList.add(new DrawingView.DrawAction(deletedSnapshot, true));
            viewModel.setDrawnPathList(new ArrayList<>(pathList));
        }
    }

    /**
     * called when a text annotation has been modified; sync the view
     * position back to the model so drawing operations use the updated values
     *
     * @param annotationView the modified text annotation
     */
    private void onTextAnnotationModified(TextAnnotationView annotationView) {
        PointF scale = drawView.getCanvasScale();
        // A zero scale is treated as 1 so the division below cannot divide by zero.
        float scaleX = (scale.x != 0) ? scale.x : 1.0f;
        float scaleY = (scale.y != 0) ? scale.y : 1.0f;

        // sync view position to model using the inner EditText rect (accounting for handle overhang)
        float halfHandlePx = annotationView.getHalfHandlePx();

        // sync the model position back to canvas coordinates
        annotationView.getAnnotation().getPosition().x = (annotationView.getX() + halfHandlePx - drawView.getX()) / scaleX;
        annotationView.getAnnotation().getPosition().y = (annotationView.getY() + halfHandlePx - drawView.getY()) / scaleY;
    }

    /**
     * remove the text annotation overlay view with the given ID from the frame
     * layout (used during undo/redo of text create/delete)
     *
     * @param annotationId ID of the annotation view to remove
     */
    private void removeTextAnnotationViewById(long annotationId) {
        FrameLayout frameLayout = findViewById(R.id.drawing_frame_container);
        TextAnnotationView found = null;
        for (TextAnnotationView view : textAnnotationViews) {
            // Ids are unique, so the first match is the only one.
            if (view.getAnnotation().getId() == annotationId) {
                found = view;
                break;
            }
        }
        if (found != null) {
            if (frameLayout != null) {
                frameLayout.removeView(found);
            }
            // Only the view is removed. Callers remove the model from the ViewModel list and
            // update the drawView flag themselves.
            textAnnotationViews.remove(found);
        }
    }

    /**
     * when one text annotation gains focus for editing, unfocus all other
     * annotations so only one is editable at a time
     */
    private void onTextAnnotationFocusRequested(TextAnnotationView requestingView) {
        for (TextAnnotationView view : textAnnotationViews) {
            if (view != requestingView) {
                view.unfocus();
            }
        }
    }

    /**
     * remove focus from all text annotation views and hide the soft keyboard
     */
    private void unfocusAllTextAnnotations() {
        for (TextAnnotationView view : textAnnotationViews) {
            view.unfocus();
        }
        
        // The keyboard is hidden only when some view in the window has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * remove all text annotation overlay views and clear all text annotation data
     * from ViewModel (used by the "Clear Drawing" action)
     */
    private void removeAllTextAnnotations() {
        FrameLayout frameLayout = findViewById(R.id.drawing_frame_container);
        if (frameLayout != null) {
            for (TextAnnotationView view : textAnnotationViews) {
                frameLayout.removeView(view);
            }
        }
        textAnnotationViews.clear();
        // Clearing adds no undo entries for the removed annotations.
        viewModel.getTextAnnotations().clear();
        drawView.setHasTextAnnotations(false);
    }

    /**
     * render all text annotations onto a copy of the given bitmap at the correct size,
     * position, rotation and color
     *
     * @param drawingBitmap the bitmap to draw text annotations onto
     * @return a copy of the bitmap with text annotations drawn on top, or the given bitmap if there are none
     */
    private Bitmap renderTextAnnotationsOnBitmap(Bitmap drawingBitmap) {
        // Returns the same instance when there are no overlay views. A copy is made only when text
        // has to be drawn.
        if (textAnnotationViews.isEmpty()) return drawingBitmap;

        // create a mutable copy so we don't alter the original
        Bitmap mutableBmp = drawingBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBmp);

        for (TextAnnotationView annotationView : textAnnotationViews) {
            TextAnnotation annotation = annotationView.getAnnotation();
            String text = annotation.getText();
            // Annotations with no text leave no mark on the saved image.
            if (text == null || text.isEmpty()) continue;

            // create paint for the annotation text
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(annotation.getColor());
            // sp to px: with 18 sp and a scaledDensity of 2.0, the text size is 36 px.
            textPaint.setTextSize(annotation.getTextSizeSp()
                    * getResources().getDisplayMetrics().scaledDensity);
            textPaint.setFakeBoldText(true);

            // determine text wrap width
            int wrapWidth = Math.max(1, (int) annotation.getWidth());
            StaticLayout staticLayout = StaticLayout.Builder
                    .obtain(text, 0, text.length(), textPaint, wrapWidth)
                    .build();

            canvas.save();

            // translate to the annotation's position
            canvas.translate(annotation.getPosition().x, annotation.getPosition().y);

            // rotate around the center of the annotation
            canvas.rotate(annotation.getRotation(),
                    annotation.getWidth() / 2f, annotation.getHeight() / 2f);

            staticLayout.draw(canvas);
            canvas.restore();
        }

        return mutableBmp;
    }

    /**
     * Flattens the base image bitmap and drawing bitmap (transparent) and saves the result.
     * Also deletes thumb_fileName.jpg and saves a fresh thumbnail, and saves the drawing overlay.
     *
     * @param mediaDirectory directory where files are located
     */
    private void savePhotoFiles(String mediaDirectory) {
        // Ensure the mediaDirectory is not blank
        if (!Utilities.stringIsBlank(mediaDirectory)) {

            String baseImageFilesWithoutExt = mBaseImageFileNameWithExt;

            // store photo file name on intent for the calling activity
            if (!mInlinePhoto) {
                // Set before the modified check, so an unedited photo still returns its file name.
                getIntent().putExtra("fieldValueString", baseImageFilesWithoutExt);
            }

            // With no changes, no image, thumbnail or overlay file is written. cleanupAndFinish
            // still runs afterwards.
            if (!drawView.isDrawingModified()) {
                return;
            }

            // This holds the original file's extension, which is compared below against ".jpeg".
            String delimiter = Utilities.getFileExtension(mBaseImageFileNameWithExt);

            String photoFileExtension = ".jpg";

            String photoFileSize = "jpgmed";
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.getString("photoFileExt") != null) {
                    photoFileExtension = extras.getString("photoFileExt");
                }
                if (extras.getString("photoQuality") != null) {
                    photoFileSize = extras.getString("photoQuality");
                }
            }

            // keep the .jpeg extension if the original file used it while settings are set to .jpg
            if (".jpeg".equalsIgnoreCase(delimiter) && photoFileExtension != null && photoFileExtension.equalsIgnoreCase(".jpg")) {
                photoFileExtension = ".jpeg";
            }

            // Strips a trailing .jpg, .jpeg or .png, ignoring case. For example, "IMG_1.JPEG"
            // becomes "IMG_1".
            String baseImageFileWithoutExt = baseImageFilesWithoutExt.replaceAll("(?i)\\.jpg$|(?i)\\.jpeg$|(?i)\\.png$", "");
            boolean hasLocationPermission = Utilities.permissionLocation(DrawingActivity.this);

            // Bake text annotations directly onto the drawing bitmap before flattening.
            Bitmap drawingBitmapWithText = renderTextAnnotationsOnBitmap(drawView.getBitmap());

            Bitmap mBaseImageBitmap = viewModel.getBaseImage().getValue();
            // Without a base image nothing is saved. The caller still finishes the activity.
            if (mBaseImageBitmap == null) {
                Utilities.logError(TAG, String.format("Base Image Null. Filename: %s", mBaseImageFileNameWithExt));
                return;
            }

            //need to scale result height and width to fit base image height and width
            Bitmap resultBmp = Bitmap.createScaledBitmap(drawingBitmapWithText, mBaseImageBitmap.getWidth(), mBaseImageBitmap.getHeight(), false);
            Bitmap mphoto_bmp = ImageUtils.flattenImages(mBaseImageBitmap, resultBmp);

            String photoFileNameAndExtension = String.format("%s%s", baseImageFileWithoutExt, photoFileExtension);
            File photoFile = new File(mediaDirectory, photoFileNameAndExtension);

            // get exif data from target file if it exists
            ExifInterface targetExifInterface = null;

            // The target's EXIF is read before the file is deleted below. After the delete there
            // is nothing left to copy from.
            if (photoFile.exists()) {
                try {
                    targetExifInterface = new ExifInterface(String.format("%s/%s%s", mediaDirectory, baseImageFileWithoutExt, photoFileExtension));
                } catch (IOException e) {
                    Utilities.logException(e);
                }
                // delete the existing file and replace it with latest version
                photoFile.delete();
            }

            // delete thumbnail jpg and create new one for new thumbnail
            String thumbnailPhotoFileNameAndExtension = String.format("thumb_%s.jpg", baseImageFileWithoutExt);
            File thumbnailPhotoFile = new File(mediaDirectory, thumbnailPhotoFileNameAndExtension);
            if (thumbnailPhotoFile.exists()) {
                thumbnailPhotoFile.delete();
            }

            //Save thumbnail.jpg image
            String thumbnailPrefix = "thumb_";
            // The thumbnail is limited to 300 at quality 100, after any previous thumb_ file has
            // been deleted.
            ImageUtils.saveImageJPEG(mphoto_bmp, 300, String.format("%s%s", thumbnailPrefix, baseImageFileWithoutExt), mediaDirectory, 100);

            // Only for .jpeg is the extension included in the name passed to saveImage. Otherwise
            // the bare name is passed.
            String photoFileName = ".jpeg".equalsIgnoreCase(photoFileExtension) ? String.format("%s%s", baseImageFileWithoutExt, photoFileExtension) : baseImageFileWithoutExt;
            // save final flattened copy
            ImageUtils.saveImage(
                    mphoto_bmp,
                    Math.min(Math.max(mBaseImageBitmap.getHeight(), mBaseImageBitmap.getWidth()), 1024),
                    photoFileName,
                    mediaDirectory,
                    photoFileSize
            );

            // copy exif from original to new file
            if (targetExifInterface != null) {
                try {
                    ExifInterface newExifInterface = new ExifInterface(String.format("%s/%s%s", mediaDirectory, baseImageFileWithoutExt, photoFileExtension));
                    ImageUtils.copyExif(newExifInterface, targetExifInterface, false);
                    newExifInterface.saveAttributes();
                } catch (IOException e) {
                    Utilities.logException(e);
                    String logMessage = String.format("%s on file: %s%s", e.getMessage(), baseImageFileWithoutExt, photoFileExtension);
                    Utilities.logError(TAG, logMessage);
                }
            } else if (mField != null && mField.getGpsRequired() && hasLocationPermission) {
                // no previous exif data, so geotag the new photo
                ImageUtils.MarkGeoTagImage(String.format("%s/%s%s", mediaDirectory, baseImageFileWithoutExt, photoFileExtension), this, null);
            }

            // save overlay picture so it can be re-edited later
            String overlayPhotoPath = String.format("overlay_%s", mBaseImageFileNameWithExt.replaceAll("(?i)\\.jpeg$|(?i)\\.jpg$", ".png"));
            File overlayPhotoFile = new File(mediaDirectory, overlayPhotoPath);
            if (overlayPhotoFile.exists()) {
                overlayPhotoFile.delete();
            }
            // The overlay PNG is saved at the drawing bitmap's size, not the base image's size,
            // and the text is already baked into it. When the photo is reopened, those words come
            // back as pixels in mOverlayImage, not as editable annotations.
            ImageUtils.saveImagePNG(drawingBitmapWithText, drawingBitmapWithText.getWidth(), drawingBitmapWithText.getHeight(), String.format("overlay_%s", baseImageFileWithoutExt), mediaDirectory);
        }
    }

    private void cleanupAndFinish() {
        getIntent().putExtra("comment", mComment);
        // The comment goes back on the same intent, along with any fieldValueString set during the
        // save.
        setResult(RESULT_OK, getIntent());
        if (mField != null) {
            // The field is marked modified even when the drawing itself was unchanged.
            mField.setModified(true);
        }
        finish();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        GlobalState globalState = GlobalState.getInstance();
        if (globalState.currentForm != null) {
            // The submission id is kept so the form can be matched up after the process is
            // recreated.
            outState.putString("currentFormInstanceId", globalState.currentForm.getSubmissionId());
        }
        outState.putString("comment", mComment);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    //endregion

    //region Asynchronous Tasks

    private static class SavePhotoFilesTask extends AsyncTask<Object, String, Object> {
        /**
         * A weak reference keeps the task from holding the activity alive while the save runs.
         */
        private final WeakReference<DrawingActivity> drawingActivity;
        private final String mMediaDirectory;

        SavePhotoFilesTask(DrawingActivity drawingActivity, String mMediaDirectory) {
            this.drawingActivity = new WeakReference<>(drawingActivity);
            this.mMediaDirectory = mMediaDirectory;
        }

        @Override
        protected Form doInBackground(Object... params) {
            // If the activity is already finishing or destroyed, nothing is saved.
            if (drawingActivity.get() != null && !drawingActivity.get().isFinishing() && !drawingActivity.get().isDestroyed()) {
                drawingActivity.get().savePhotoFiles(mMediaDirectory);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object jsonFormObject) {
            // Runs on the main thread after the save, setting the result and finishing.
            if (drawingActivity.get() != null && !drawingActivity.get().isFinishing() && !drawingActivity.get().isDestroyed()) {
                drawingActivity.get().cleanupAndFinish();
            }
        }
    }

    //endregion
}
