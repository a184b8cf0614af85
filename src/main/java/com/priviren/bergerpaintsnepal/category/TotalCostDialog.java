/*
 * Shows a fixed cost summary for a chosen product and lets the user share it as an image. onCreate
 * copies the area, cost, rate, product, product cost and cost type out of the arguments into
 * fields, and onViewCreated writes them into the layout and wires the close and share buttons.
 * Sharing first needs storage permission: the share listener asks for it with request code 9001 or
 * points the user to the app settings, and onRequestPermissionsResult either replays the share tap
 * or records a refusal in PermissionPrefs. When permission is held, the summary panel is drawn
 * into a bitmap, saved, inserted into the media store and sent through a chooser.
 */
package com.priviren.bergerpaintsnepal.category;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.model.Product;
import com.priviren.bergerpaintsnepal.model.ProductCost;
import com.priviren.bergerpaintsnepal.util.AppUtil;
import com.priviren.bergerpaintsnepal.util.PermissionPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public final class TotalCostDialog extends DialogFragment {
    private double totalArea;
    private double totalCost;
    private double rate;
    private Product selectedProduct;
    private ProductCost productCost;
    private String costType;
    /**
     * Raw map that clearViewCache empties when the view is destroyed; the null check there covers
     * the case where it was never assigned.
     */
    private HashMap viewCache;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With cancelable off, back presses and outside touches do not close the dialog, so the
        // close button is the only way out.
        this.setCancelable(false);
        return inflater.inflate(R.layout.fragment_total_cost, container, false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must set arguments: with no bundle the null Double is unboxed into the
        // primitive field and throws, while a bundle lacking the key yields getDouble's default of
        // 0.0.
        final Bundle areaArgs = this.getArguments();
        Double area = null;
        if (areaArgs != null) {
            area = areaArgs.getDouble("TOTAL_AREA");
        }
        this.totalArea = area;

        final Bundle costArgs = this.getArguments();
        Double cost = null;
        if (costArgs != null) {
            cost = costArgs.getDouble("TOTAL_COST");
        }
        this.totalCost = cost;

        final Bundle rateArgs = this.getArguments();
        Double rateValue = null;
        if (rateArgs != null) {
            rateValue = rateArgs.getDouble("RATE");
        }
        this.rate = rateValue;

        final Bundle productArgs = this.getArguments();
        Product product = null;
        if (productArgs != null) {
            // PRODUCT and PRODUCT_COST are required in practice, because onViewCreated calls
            // methods on both without a null check.
            product = (Product) productArgs.getParcelable("PRODUCT");
        }
        this.selectedProduct = product;

        final Bundle productCostArgs = this.getArguments();
        ProductCost selectedCost = null;
        if (productCostArgs != null) {
            selectedCost = (ProductCost) productCostArgs.getParcelable("PRODUCT_COST");
        }
        this.productCost = selectedCost;

        final Bundle costTypeArgs = this.getArguments();
        String type = null;
        if (costTypeArgs != null) {
            // COST_TYPE may be absent, which leaves the field null and the cost type label empty.
            type = costTypeArgs.getString("COST_TYPE");
        }
        this.costType = type;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // The listeners capture this panel, and it is what the share button snapshots.
        final ConstraintLayout clContainer = (ConstraintLayout) view.findViewById(R.id.clCostDetail);
        final TextView tvProduct = (TextView) view.findViewById(R.id.tvProduct);
        tvProduct.setText(this.selectedProduct.getTitle());
        final TextView tvProductType = (TextView) view.findViewById(R.id.tvProductType);
        tvProductType.setText(this.productCost.getType());
        final TextView tvCostType = (TextView) view.findViewById(R.id.tvCostType);
        tvCostType.setText(this.costType);
        final TextView tvArea = (TextView) view.findViewById(R.id.tvArea);
        // Two decimals in the default locale, so an area of 123.456 shows as "123.46".
        String formattedArea = String.format("%.02f", this.totalArea);
        tvArea.setText(formattedArea);
        final TextView tvRate = (TextView) view.findViewById(R.id.tvRate);
        String formattedRate = String.format("%.02f", this.rate);
        tvRate.setText(formattedRate);
        final TextView tvTotalCost = (TextView) view.findViewById(R.id.tvTotalCost);
        // A total of 1500 is shown as "Rs. 1500.00".
        String formattedCost = String.format("Rs. %.02f", this.totalCost);
        tvTotalCost.setText(formattedCost);
        ((ImageButton) view.findViewById(R.id.ibClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                TotalCostDialog.this.dismiss();
            }
        });
        ((ImageButton) view.findViewById(R.id.ibShare)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                try {
                    // Three cases: permission held (snapshot and share), a refusal recorded with
                    // the flag (send to settings), or neither (ask for it).
                    if (!PermissionPrefs.INSTANCE.hasStoragePermission(getActivity())) {
                        if (!PermissionPrefs.INSTANCE.getStoragePermissionFlag(getActivity())) {
                            // True after an earlier plain refusal, so the reason is shown before
                            // the system prompt appears again.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                AppUtil.INSTANCE.showDialog(getActivity(), null, "In order to take picture and paint, you should permit this app.", "OK", new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Request code 9001 comes back to this dialog's
                                        // onRequestPermissionsResult.
                                        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 9001);
                                    }
                                }, null, null);
                            } else {
                                // Nothing to explain yet, so the system prompt is shown directly.
                                requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 9001);
                            }
                        } else {
                            // Permission can no longer be requested here, so point the user to the app settings
                            AppUtil.INSTANCE.showDialog(getActivity(), null, "In order to take picture and paint, you should permit this app.", "Ok", new Runnable() {
                                @Override
                                public final void run() {
                                    Intent settingsIntent = new Intent();
                                    // Opens this app's details page, addressed by a
                                    // "package:<package name>" URI, in a new task that keeps no
                                    // history and stays out of recents.
                                    settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    settingsIntent.addCategory("android.intent.category.DEFAULT");
                                    StringBuilder builder = new StringBuilder().append("package:");
                                    Context context = TotalCostDialog.this.getContext();
                                    settingsIntent.setData(Uri.parse(builder.append(context != null ? context.getPackageName() : null).toString()));
                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivity(settingsIntent);
                                }
                            }, null, null);
                        }
                    } else {
                        // The bitmap takes the panel's current size, so the panel must already be
                        // laid out with a nonzero width and height.
                        int width = clContainer.getWidth();
                        Bitmap bitmap = Bitmap.createBitmap(width, clContainer.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        // Places the panel at the origin at its existing size before it is drawn
                        // onto the canvas.
                        clContainer.layout(0, 0, clContainer.getWidth(), clContainer.getHeight());
                        clContainer.draw(canvas);
                        FileOutputStream stream = null;

                        try {
                            // Each file is named by the current time in milliseconds, for example
                            // "1700000000000.png", so repeated shares do not overwrite one
                            // another.
                            File file = AppUtil.INSTANCE.getSharedFile(System.currentTimeMillis() + ".png");
                            stream = new FileOutputStream(file);
                            // PNG is lossless, so the quality value of 100 has no effect.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        } catch (Exception e) {
                            // Failing to keep a local copy does not stop the share
                        } finally {
                            if (stream != null) {
                                // An IOException from close is not caught here; it reaches the
                                // outer catch and is rethrown.
                                stream.close();
                            }
                        }

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                        // The bitmap is written to the shared media store under the title "Title",
                        // and the returned content URI string is what the share intent carries.
                        String imageUrl = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "Title", null);
                        Uri uri = Uri.parse(imageUrl);
                        Intent shareIntent = new Intent();
                        shareIntent.setAction("android.intent.action.SEND");
                        shareIntent.setType("image/*");
                        shareIntent.putExtra("android.intent.extra.SUBJECT", getResources().getString(R.string.app_name));
                        shareIntent.putExtra("android.intent.extra.STREAM", uri);
                        // A chooser lets the user pick the target app every time instead of using
                        // a default.
                        startActivity(Intent.createChooser(shareIntent, "Share via..."));
                    }
                } catch (Throwable thrown) {
                    // Every throwable from the click, including checked ones such as the close
                    // failure, leaves onClick unchanged through sneakyThrow.
                    throw sneakyThrow(thrown);
                }
            }

            // Rethrows any throwable, including checked ones, without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // After erasure the cast checks nothing, so the original throwable is thrown as it
                // is; the RuntimeException return type only lets the caller write throw.
                throw (T) thrown;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant goes on with the share; a denial without rationale ("don't ask again") sets the
        // flag, so the next tap offers the settings.
        if (requestCode == 9001 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Replays the share tap, which now passes the permission check and goes straight
                // to the snapshot branch.
                getView().findViewById(R.id.ibShare).performClick();
            } else {
                // The flag is true only when the system will no longer show a rationale, which is
                // how the next tap knows to offer the settings.
                PermissionPrefs.INSTANCE.setStoragePermissionFlag(getActivity(), !shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE"));
            }
        }
    }

    public void clearViewCache() {
        if (viewCache != null) {
            // Emptying the map on destroy keeps no entries from the old view when a new one is
            // created.
            viewCache.clear();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The base dialog is kept and only adjusted, so the fragment still sets its content from
        // onCreateView.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        if (window != null) {
            // The feature must be requested before the dialog's content is set, which is why it
            // is done here.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Set on the dialog object as well as the fragment, so touches outside the window do not
        // close it either.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // Full width and content height. This runs in onStart because the dialog's window
                // is ready by then.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the base teardown, once the fragment's view has been released.
        clearViewCache();
    }
}
