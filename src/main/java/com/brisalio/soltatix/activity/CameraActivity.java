/*
 * Takes one photo at a time and lets the user put a filter, a frame and stickers on it before
 * saving it to the scrapbook. The first onResume asks for a source. The camera path goes
 * showCamera, the preview, then onPictureTaken, which turns the picture. The library path goes
 * through the picker, then onActivityResult, which decodes the pick. Both end in edit, which
 * resets the choices held in filter, frame and stickers. showOptions shows previews rendered from
 * the thumbnail; each tap changes a choice and re-renders the full photo. onSave renders the photo
 * once more at full size as a JPEG, stores it and sets the result, then finishes or returns to
 * capture.
 */
package com.brisalio.soltatix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.Consumer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.brisalio.soltatix.R;
import com.brisalio.soltatix.S;
import com.brisalio.soltatix.data.AMCameraConfig;
import com.brisalio.soltatix.data.AMCameraConfig.AMCameraConfigFilter;
import com.brisalio.soltatix.data.AMCameraConfig.AMCameraConfigFrame;
import com.brisalio.soltatix.data.AMCameraConfig.AMCameraConfigSticker;
import com.brisalio.soltatix.data.AMScrapbook;
import com.brisalio.soltatix.data.PermissionUtil;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.util.FileCache;
import com.brisalio.util.GraphicsUtil;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.CameraPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.format.ISODateTimeFormat;

/**
 * The in-app camera. A photo is taken with the device's camera or picked from the library; the
 * filters, frames and stickers of the camera config are put on it, and it is saved into the
 * scrapbook, or as the scrapbook's profile image. Started for result with {@link #REQUEST_CODE}:
 * the result holds the saved photo's uri (PhotoUri), or ProfileImage true once the profile image
 * has changed.
 */
public class CameraActivity extends ActivityBase implements CameraPreview.CameraResultListener {
    public static final int REQUEST_CODE = 9;
    public static final String EXTRA_PHOTO_URI = "PhotoUri";
    public static final String EXTRA_PROFILE_IMAGE = "ProfileImage";
    /**
     * Set by start(activity, true); onSave reads it to decide whether saving ends the screen.
     */
    private static final String EXTRA_FOR_SHARE = "ForShare";
    /**
     * Request code of the library picker; onActivityResult ignores every other code.
     */
    private static final int REQUEST_LIBRARY = 1;
    // Photos are scaled down to this longest side, the option images to the thumbnail's.
    private static final int MAX_PHOTO_SIZE = 2048;
    private static final int THUMBNAIL_SIZE = 160;

    // The built-in frames are borders in these colours.
    private static final Map<AMCameraConfigFrame.FrameType, Integer> FRAME_COLORS = ImmutableMap.of(
            AMCameraConfigFrame.FrameType.FrameTypeGold, 0xFFD4AF37,
            AMCameraConfigFrame.FrameType.FrameTypeWood, 0xFF8B5A2B,
            AMCameraConfigFrame.FrameType.FrameTypePaint, 0xFFF5F5F5,
            AMCameraConfigFrame.FrameType.FrameTypeMail, 0xFFC62828);
    /**
     * Sticker types with a drawable resource; stickerImage reads any other type from a content
     * file.
     */
    private static final Map<AMCameraConfigSticker.StickerType, Integer> STICKER_IMAGES = ImmutableMap.of(
            AMCameraConfigSticker.StickerType.StickerTypeHappy, R.drawable.camera_sticker_happy,
            AMCameraConfigSticker.StickerType.StickerTypeThumbsup, R.drawable.camera_sticker_thumbsup,
            AMCameraConfigSticker.StickerType.StickerTypeHeart, R.drawable.camera_sticker_heart,
            AMCameraConfigSticker.StickerType.StickerTypeGlasses, R.drawable.camera_sticker_glasses);

    /**
     * Only assigned in onCreate, with an empty config when AMCameraConfig.get() returns null; its
     * lists decide which tabs show.
     */
    private AMCameraConfig config;
    private boolean forShare;
    private boolean forProfile;
    /**
     * Set on the first onResume so the source dialog is not shown again when the screen resumes,
     * for example after the library picker returns.
     */
    private boolean sourceAsked;
    /**
     * Set in showCamera and never cleared; onBack uses it to go back to capture instead of
     * leaving.
     */
    private boolean fromCamera;
    private CameraPreview preview;
    private ImageView photoView;
    private ViewGroup options;
    /**
     * View id of the selected tab, compared in showOptions; it stays 0 until edit or onTab sets
     * it.
     */
    private int tab;
    /**
     * Null until a picture arrives, and again after onBack returns to the camera; a failed library
     * pick finishes the screen only while it is null.
     */
    private Bitmap photo;
    /**
     * A copy at most 160 px on its longest side; the filter and frame previews are rendered from
     * it rather than from the full photo.
     */
    private Bitmap thumbnail;
    private AMCameraConfigFilter filter;
    private AMCameraConfigFrame frame;
    /**
     * Stickers in the order tapped; the same sticker may appear several times, and each one is
     * drawn again at the centre.
     */
    private final List<AMCameraConfigSticker> stickers = new ArrayList<>();
    /**
     * Decoded content images by file id; a missing or undecodable file is cached as null so it is
     * not looked up again.
     */
    private final Map<Long, Bitmap> contentImages = new HashMap<>();

    public static void start(Activity activity) {
        start(activity, false);
    }

    /**
     * @param forShare whether the photo is taken to be shared: the caller shares PhotoUri
     */
    public static void start(Activity activity, boolean forShare) {
        activity.startActivityForResult(new Intent(activity, CameraActivity.class).putExtra(EXTRA_FOR_SHARE, forShare), REQUEST_CODE);
    }

    public static void startProfileImage(Activity activity) {
        activity.startActivityForResult(new Intent(activity, CameraActivity.class).putExtra(EXTRA_PROFILE_IMAGE, true), REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_camera);
        forShare = getIntent().getBooleanExtra(EXTRA_FOR_SHARE, false);
        forProfile = getIntent().getBooleanExtra(EXTRA_PROFILE_IMAGE, false);
        // An empty config is used when get() returns null.
        config = AMCameraConfig.get() != null ? AMCameraConfig.get() : new AMCameraConfig();
        preview = (CameraPreview) findViewById(R.id.camera_preview);
        photoView = (ImageView) findViewById(R.id.camera_photo);
        options = (ViewGroup) findViewById(R.id.camera_options);
        // A tab with nothing to offer is hidden; edit picks its starting tab among the visible
        // ones only.
        findViewById(R.id.camera_tab_filters).setVisibility(config.filters.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.camera_tab_frames).setVisibility(config.getFrames().isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.camera_tab_stickers).setVisibility(config.getStickers().isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        preview.resume();
        // Asked once this screen is in front, as dialogs show on the screen in front.
        if (!sourceAsked) {
            sourceAsked = true;
            chooseSource();
        }
    }

    @Override
    protected void onPause() {
        preview.pause();
        super.onPause();
    }

    /**
     * Asks for the camera or the library (the dialog lists them); the camera is offered only when
     * the device has one and the app may use it.
     */
    private void chooseSource() {
        // The camera is offered only when both checks pass; otherwise the dialog shows
        // CAMERA_DISABLED_TEXT and lists only the library and cancel.
        boolean camera = HomeActivity.isCameraAvailable(this) && PermissionUtil.checkSelfPermissions(this, PermissionUtil.PermissionType.Camera);
        ImmutableList.Builder<AGChoiceDialog.Choice> choices = ImmutableList.builder();
        if (camera) {
            choices.add(new AGChoiceDialog.Choice(S.LABEL_IMAGE_SOURCE_CAMERA(), new Consumer<AGChoiceDialog.Decision>() {
                @Override public void accept(AGChoiceDialog.Decision decision) { showCamera(); }
            }, AGChoiceDialog.Decision.Neutral));
        }
        choices.add(new AGChoiceDialog.Choice(S.LABEL_IMAGE_SOURCE_LIBRARY(), new Consumer<AGChoiceDialog.Decision>() {
            @Override public void accept(AGChoiceDialog.Decision decision) {
                // The picker's answer comes back in onActivityResult under REQUEST_LIBRARY.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_LIBRARY);
            }
        }, AGChoiceDialog.Decision.Neutral));
        // Cancel ends the screen, since without a source there is nothing to edit; it is also set
        // as the dialog's cancel choice below.
        AGChoiceDialog.Choice cancel = AGChoiceDialog.Choice.cancelButton().withAction(new Consumer<AGChoiceDialog.Decision>() {
            @Override public void accept(AGChoiceDialog.Decision decision) { finish(); }
        });
        choices.add(cancel);
        AGChoiceDialog dialog = new AGChoiceDialog(S.LABEL_SELECT_IMAGE_SOURCE(), camera ? null : S.CAMERA_DISABLED_TEXT(), null, choices.build());
        dialog.setCancelChoice(cancel);
        AGDialogController.presentDialog(dialog);
    }

    private void showCamera() {
        fromCamera = true;
        photoView.setVisibility(View.GONE);
        findViewById(R.id.camera_edit_bar).setVisibility(View.GONE);
        // With one camera the switch button is INVISIBLE rather than GONE, so it keeps its place
        // in the capture bar.
        findViewById(R.id.camera_switch).setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.camera_capture_bar).setVisibility(View.VISIBLE);
        // The camera opens once the preview's surface is there.
        preview.setVisibility(View.VISIBLE);
    }

    public void onTakePicture(View view) {
        // The preview calls onPictureTaken on this activity with the captured bitmap.
        preview.takePicture(this);
    }

    public void onSwitchCamera(View view) {
        preview.setUsingFrontCamera(!preview.usingFrontCamera());
    }

    @Override
    public void onPictureTaken(Bitmap picture, boolean wasFrontCamera) {
        // A failed capture gives null, and the capture view stays as it is.
        if (picture == null) {
            return;
        }
        // The picture comes as the sensor sees it: turn it as the preview shows it.
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        // The loop stops at the first camera facing the same way as the one used; info then holds
        // that camera's sensor orientation.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == wasFrontCamera) {
                break;
            }
        }
        Matrix turn = new Matrix();
        // Front cameras add the display rotation and back cameras subtract it. Example: a back
        // sensor at 90 with the display at rotation 0 turns 90 degrees; a front sensor at 270 with
        // the display at rotation 1 (90) turns (270 + 90) % 360 = 0.
        turn.postRotate(wasFrontCamera ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360);
        // The last argument smooths the turned copy; edit then scales it down to MAX_PHOTO_SIZE.
        edit(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), turn, true));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the library pick is handled here; other results go to the superclass only.
        if (requestCode != REQUEST_LIBRARY) {
            return;
        }
        // A picked item that cannot be opened or decoded counts as no pick.
        Bitmap picked = resultCode == RESULT_OK && data != null && data.getData() != null
                ? GraphicsUtil.decodeBitmapInside(new GraphicsUtil.UriBitmapLoader(this, data.getData()), MAX_PHOTO_SIZE, MAX_PHOTO_SIZE) : null;
        // A failed pick while a photo is already being edited leaves that photo in place; with no
        // photo the screen ends.
        if (picked != null) {
            edit(picked);
        } else if (photo == null) {
            finish();
        }
    }

    /**
     * Shows the photo for editing, with no filter, frame or sticker yet.
     */
    private void edit(Bitmap picture) {
        // Scaling here caps camera pictures too, while library picks are already decoded within
        // MAX_PHOTO_SIZE.
        photo = scaled(picture, MAX_PHOTO_SIZE);
        thumbnail = scaled(photo, THUMBNAIL_SIZE);
        filter = null;
        frame = null;
        stickers.clear();
        preview.setVisibility(View.GONE);
        findViewById(R.id.camera_capture_bar).setVisibility(View.GONE);
        photoView.setVisibility(View.VISIBLE);
        findViewById(R.id.camera_edit_bar).setVisibility(View.VISIBLE);
        showPhoto();
        // The last visible tab in this order wins, so filters come first, then frames, then
        // stickers; with no tab visible, tab keeps its old value and no options show.
        for (int id : new int[]{R.id.camera_tab_stickers, R.id.camera_tab_frames, R.id.camera_tab_filters}) {
            if (findViewById(id).getVisibility() == View.VISIBLE) {
                tab = id;
            }
        }
        showOptions();
    }

    private static Bitmap scaled(Bitmap bitmap, int size) {
        // The factor is capped at 1, so the bitmap only ever shrinks. Example: 4000 x 3000 with
        // size 2048 gives 2048 / 4000 = 0.512, so 2048 x 1536. Each side is at least 1 px.
        float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private void showPhoto() {
        // Renders the full photo with the current choices each time one of them changes.
        photoView.setImageBitmap(render(photo, filter, frame, stickers));
    }

    public void onTab(View view) {
        tab = view.getId();
        showOptions();
    }

    /**
     * The choices of the current tab, each shown as it would look on the photo: no filter and the
     * config's filters, no frame and its frames, or its stickers (a tap adds one).
     */
    private void showOptions() {
        // The selected tab is at full opacity; the others are dimmed to 0.6.
        for (int id : new int[]{R.id.camera_tab_filters, R.id.camera_tab_frames, R.id.camera_tab_stickers}) {
            findViewById(id).setSelected(id == tab);
            findViewById(id).setAlpha(id == tab ? 1f : 0.6f);
        }
        // The options are rebuilt from scratch on every call, and addOption's click makes that
        // call after each choice.
        options.removeAllViews();
        // An empty sticker list, so the previews show the filter or the frame alone.
        List<AMCameraConfigSticker> none = new ArrayList<>();
        Drawable noneImage = getResources().getDrawable(R.drawable.amtheme_filter_none);
        if (tab == R.id.camera_tab_filters) {
            addOption(noneImage, S.CAMERA_FILTER_NONE(), filter == null, new Runnable() {
                @Override public void run() { filter = null; }
            });
            for (final AMCameraConfigFilter each : config.filters) {
                // Filters of unknown type are left out; other types without a case in colorMatrix
                // preview unchanged.
                if (each.getFilterType() != AMCameraConfigFilter.FilterType.FilterTypeUnknown) {
                    // The selected filter is matched by identity with the config's object.
                    addOption(new BitmapDrawable(getResources(), render(thumbnail, each, null, none)), each.filterId, each == filter, new Runnable() {
                        @Override public void run() { filter = each; }
                    });
                }
            }
        } else if (tab == R.id.camera_tab_frames) {
            addOption(noneImage, S.CAMERA_FILTER_NONE(), frame == null, new Runnable() {
                @Override public void run() { frame = null; }
            });
            for (final AMCameraConfigFrame each : config.getFrames()) {
                addOption(new BitmapDrawable(getResources(), render(thumbnail, null, each, none)), each.frameId, each == frame, new Runnable() {
                    @Override public void run() { frame = each; }
                });
            }
        } else if (tab == R.id.camera_tab_stickers) {
            for (final AMCameraConfigSticker each : config.getStickers()) {
                // Sticker options are never marked selected: each tap adds one more sticker rather
                // than choosing one.
                addOption(stickerImage(each), S.CAMERA_STICKERS(), false, new Runnable() {
                    @Override public void run() { stickers.add(each); }
                });
            }
        }
    }

    private void addOption(Drawable image, String description, boolean selected, final Runnable choose) {
        // 72 dp in pixels; at density 2, for example, this is 144 px with 12 px of padding on each
        // side.
        int size = Math.round(72 * getResources().getDisplayMetrics().density);
        ImageView item = new ImageView(this);
        item.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        item.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item.setPadding(size / 12, size / 12, size / 12, size / 12);
        item.setImageDrawable(image);
        item.setContentDescription(description);
        item.setSelected(selected);
        // The selected option sits on the camera_white colour, the others on no background.
        item.setBackgroundColor(selected ? getResources().getColor(R.color.camera_white) : Color.TRANSPARENT);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice is applied first; then the photo is re-rendered and the options are
                // rebuilt so the highlight follows it.
                choose.run();
                showPhoto();
                showOptions();
            }
        });
        options.addView(item);
    }

    /**
     * The photo with the filter, then the frame, then the stickers (each a quarter of the shorter
     * side, at the centre) drawn on it.
     */
    private Bitmap render(Bitmap source, AMCameraConfigFilter filter, AMCameraConfigFrame frame, List<AMCameraConfigSticker> stickers) {
        int width = source.getWidth();
        int height = source.getHeight();
        // A new ARGB bitmap of the source's size, so neither the photo nor the thumbnail is drawn
        // on.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (filter != null) {
            // The colour filter applies only to drawing the source; the frame and stickers drawn
            // later keep their own colours.
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix(filter.getFilterType())));
        }
        canvas.drawBitmap(source, 0, 0, paint);
        if (frame != null) {
            drawFrame(canvas, frame, width, height);
        }
        // Half a sticker's side, one eighth of the shorter side. Example: 480 x 640 gives half =
        // 60, so each sticker covers x 180 to 300 and y 260 to 380.
        int half = Math.min(width, height) / 8;
        for (AMCameraConfigSticker sticker : stickers) {
            Drawable image = stickerImage(sticker);
            // A sticker whose image cannot be found is skipped.
            if (image != null) {
                int x = width / 2;
                int y = height / 2;
                image.setBounds(x - half, y - half, x + half, y + half);
                image.draw(canvas);
            }
        }
        return result;
    }

    private static ColorMatrix colorMatrix(AMCameraConfigFilter.FilterType type) {
        ColorMatrix matrix = new ColorMatrix();
        // setScale multiplies the red, green, blue and alpha channels, so Warm turns a grey of 100
        // into red 115, green 100 and blue 80; Ultra doubles the saturation. Types not listed keep
        // the identity matrix.
        switch (type) {
            case FilterTypeDarkness:
                matrix.setScale(0.6f, 0.6f, 0.6f, 1f);
                break;
            case FilterTypeWarm:
                matrix.setScale(1.15f, 1f, 0.8f, 1f);
                break;
            case FilterTypeCool:
                matrix.setScale(0.85f, 1f, 1.2f, 1f);
                break;
            case FilterTypeUltra:
                matrix.setSaturation(2f);
                break;
            default:
                break;
        }
        return matrix;
    }

    /**
     * A built-in frame is a coloured border; a custom one is its stretched image, or its four
     * corner images (each up to a third of the shorter side), in the current language for a
     * localized frame.
     */
    private void drawFrame(Canvas canvas, AMCameraConfigFrame frame, int width, int height) {
        // Only the four built-in types have a colour; every other type goes on to the content
        // images.
        Integer color = FRAME_COLORS.get(frame.getFrameType());
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (color != null) {
            // The stroke is centred on the rectangle, so insetting by half its width puts its
            // outer edge on the image edge. Example: 480 x 640 gives a 40 px border and a
            // rectangle from (20,20) to (460,620).
            float border = Math.min(width, height) / 12f;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(border);
            canvas.drawRect(border / 2, border / 2, width - border / 2, height - border / 2, paint);
            return;
        }
        boolean localized = frame.getFrameType() == AMCameraConfigFrame.FrameType.FrameTypeCustomI18N;
        // Read for every custom frame but used only when the frame is localized.
        AMCameraConfigFrame.ByLanguage language = frame.byLanguage();
        // When there is a stretched image it covers the whole photo, and the corners are not
        // drawn.
        Bitmap stretched = contentImage(localized ? language.getNinePatch() : frame.getNinePatch());
        if (stretched != null) {
            canvas.drawBitmap(stretched, null, new Rect(0, 0, width, height), paint);
            return;
        }
        // The order matters: indexes 0 and 2 go left and 1 and 3 go right; 0 and 1 go at the top
        // and 2 and 3 at the bottom.
        Long[] corners = localized
                ? new Long[]{language.getTopLeft(), language.getTopRight(), language.getBottomLeft(), language.getBottomRight()}
                : new Long[]{frame.getTopLeft(), frame.getTopRight(), frame.getBottomLeft(), frame.getBottomRight()};
        for (int i = 0; i < corners.length; i++) {
            Bitmap corner = contentImage(corners[i]);
            // A missing corner is skipped, and the others still draw.
            if (corner == null) {
                continue;
            }
            // The corner's longer side becomes a third of the photo's shorter side, which can
            // enlarge as well as shrink. Example: a 200 x 100 corner on 480 x 640 gives scale 160
            // / 200 = 0.8, so 160 x 80.
            float scale = Math.min(width, height) / 3f / Math.max(corner.getWidth(), corner.getHeight());
            int cornerWidth = Math.round(corner.getWidth() * scale);
            int cornerHeight = Math.round(corner.getHeight() * scale);
            int left = i % 2 == 0 ? 0 : width - cornerWidth;
            int top = i < 2 ? 0 : height - cornerHeight;
            canvas.drawBitmap(corner, null, new Rect(left, top, left + cornerWidth, top + cornerHeight), paint);
        }
    }

    private Drawable stickerImage(AMCameraConfigSticker sticker) {
        // Built-in types use a resource; a custom one reads its content file, using the language
        // variant for the localized type.
        Integer builtIn = STICKER_IMAGES.get(sticker.getStickerType());
        if (builtIn != null) {
            return getResources().getDrawable(builtIn);
        }
        Long file = sticker.getStickerType() == AMCameraConfigSticker.StickerType.StickerTypeCustomI18N
                ? sticker.byLanguage().getSticker() : sticker.getSticker();
        Bitmap image = contentImage(file);
        // Null when the file has no image; render skips such a sticker.
        return image == null ? null : new BitmapDrawable(getResources(), image);
    }

    /**
     * A content file's image, or null when there is none.
     */
    private Bitmap contentImage(Long fileId) {
        if (fileId == null) {
            return null;
        }
        // containsKey rather than a null check on get, so cached nulls are not decoded again.
        if (!contentImages.containsKey(fileId)) {
            File file = Datastore.getFile(fileId);
            contentImages.put(fileId, file == null ? null : BitmapFactory.decodeFile(file.getPath()));
        }
        return contentImages.get(fileId);
    }

    /**
     * Saves the edited photo into the scrapbook (or as its profile image) and syncs the scrapbook.
     * A photo to share or the profile image ends the camera with the result; otherwise the camera
     * takes the next photo.
     */
    public void onSave(View view) {
        // The file is named after the current time.
        File file = FileCache.cacheFile(this, ISODateTimeFormat.basicDateTimeNoMillis().print(System.currentTimeMillis()) + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Renders the full-size photo, not a preview, with the current choices, as JPEG at
            // quality 90.
            render(photo, filter, frame, stickers).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            // On a write error nothing is stored, and the screen stays on the photo.
            TristanLogger.error(e);
            return;
        }
        AMScrapbook scrapbook = AMScrapbook.currentScrapbook();
        Intent result = new Intent();
        // The profile image replaces the scrapbook's; any other photo becomes a new scrapbook
        // item, and its file uri goes in the result.
        if (forProfile) {
            scrapbook.setProfileImageFile(file);
            result.putExtra(EXTRA_PROFILE_IMAGE, true);
        } else {
            scrapbook.addPhotoItem(file);
            result.putExtra(EXTRA_PHOTO_URI, Uri.fromFile(file).toString());
        }
        saveScrapbook(scrapbook, true);
        // The result is set before leaving, so it holds even when the camera goes on to the next
        // photo and is closed later.
        setResult(RESULT_OK, result);
        Toast.makeText(this, S.CAMERA_SAVED(), Toast.LENGTH_SHORT).show();
        // For the plain camera, onBack returns to capture after a camera photo and finishes after
        // a library photo.
        if (forShare || forProfile) {
            finish();
        } else {
            onBack(view);
        }
    }

    /**
     * Back from a photo taken with the camera takes another; otherwise it leaves.
     */
    public void onBack(View view) {
        if (photo != null && fromCamera) {
            // Clearing photo marks that nothing is being edited.
            photo = null;
            showCamera();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same path as onBack, with no view.
        onBack(null);
    }
}
