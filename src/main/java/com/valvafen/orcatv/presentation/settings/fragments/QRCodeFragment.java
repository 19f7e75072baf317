/*
 * Shows the device's MAC address as text and renders the same string into a square QR bitmap with
 * ZXing when the view is created.
 */
package com.valvafen.orcatv.presentation.settings.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.esp.solusion.serviplay.play.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valvafen.orcatv.core.net.DeviceInfo;

/**
 * The device's MAC address as a QR code, for pairing a phone remote.
 */
public class QRCodeFragment extends Fragment {

    /**
     * Width and height in pixels, used both for the encoder request and for the bitmap.
     */
    private static final int SIZE = 360;

    public static QRCodeFragment newInstance() {
        return new QRCodeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr_code, container, false);
        String mac = DeviceInfo.getMacAddress();
        ((TextView) view.findViewById(R.id.qr_mac)).setText(mac);
        try {
            // The loops below read the matrix cell by cell within the same SIZE bounds as the
            // bitmap.
            BitMatrix matrix = new QRCodeWriter().encode(mac, BarcodeFormat.QR_CODE, SIZE, SIZE);
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Row-major layout puts pixel (x, y) at y * SIZE + x, so x = 5 and y = 2 give
                    // index 725.
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
            ((ImageView) view.findViewById(R.id.qr_image)).setImageBitmap(bitmap);
        } catch (WriterException e) {
            // The address alone is shown.
        }
        return view;
    }
}
