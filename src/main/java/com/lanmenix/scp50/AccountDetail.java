/*
 * Displays the signed-in account's details as three two-column tables: personal, contact and
 * identity data. Each build method turns label resources and GetAccInfo response fields into row
 * maps keyed by columnKeys. The exceptions are the name, which comes from the launching intent,
 * and the avatar, which comes from stored user settings. Each fill method turns those maps into
 * TableRows with dividers between them. onCreate must assign helper, the three tables and
 * columnKeys before the fill calls, because every build and fill step reads them.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.api.ApiHelper;
import app.api.ImageUtils;
import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountDetail extends BaseActivity {

    private TableLayout perAreaTable;
    private TableLayout contactAreaTable;
    private TableLayout idAreaTable;
    private ApiHelper helper;
    private final int invalidValue = -2;
    private final int unknownValue = -1;
    /**
     * Map keys shared by every row: index 0 holds the label, index 1 the value.
     */
    private String[] columnKeys;

    /**
     * Adds a row of two FIT_XY-stretched divider images, one per column, indented 25 dp on the
     * left to line up with the 25 dp start padding of the cell text.
     */
    private void addDivider(TableLayout tableLayout) {

        TableRow tableRow = new TableRow(this);
        tableRow.setPadding(ApiHelper.dpToPx(this, 25.0F), 0, 0, 0);

        for (int j = 0; j < 2; j++) {

            ImageView verticalImageView = new ImageView(this);
            verticalImageView.setImageResource(R.drawable.split_horizontal);
            verticalImageView.setLayoutParams(
                    new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT
                    )
            );

            verticalImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            tableRow.addView(verticalImageView);
        }

        tableLayout.addView(tableRow);
    }

    /**
     * Column 0 produces a darker 15 sp label aligned to the start; any other column produces a
     * lighter 14 sp value aligned to the end. Both get 25 dp side padding and 10 dp vertical
     * padding.
     */
    private TextView createCellView(int column) {

        TextView tv = new TextView(this);
        tv.setPadding(ApiHelper.dpToPx(this, 25.0F), ApiHelper.dpToPx(this, 10.0F),
                ApiHelper.dpToPx(this, 25.0F), ApiHelper.dpToPx(this, 10.0F));

        int gravity;

        if (column == 0) {

            tv.setTextColor(Color.rgb(51, 51, 51));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            gravity = Gravity.START;

        } else {

            tv.setTextColor(Color.rgb(102, 102, 102));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            gravity = Gravity.END;
        }

        tv.setGravity(gravity);

        return tv;
    }

    /**
     * Row order matters: fillPersonalArea treats index 0 as the avatar and casts its value to
     * Bitmap, while every other row holds a String.
     */
    private ArrayList<HashMap<String, Object>> buildPersonalRows() {

        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();

        Intent data = getIntent();

        {
            HashMap<String, Object> row = new HashMap<>();
            row.put(columnKeys[0], getString(R.string.avatar));

            Bitmap target;

            String photo = UserSettings.getUserPhoto(UserSettings.getAccNum());
            // Falls back to the bundled login photo when no photo is stored for the account or the
            // Base64 data does not decode. The assignment inside the condition runs only when
            // photo is non-null.
            if (photo == null || (target = ImageUtils.decodeBase64Bitmap(photo)) == null) {
                target = BitmapFactory.decodeResource(getResources(), R.drawable.login_photo);
            }

            row.put(columnKeys[1], target);

            rows.add(row);
        }

        {
            HashMap<String, Object> row = new HashMap<>();
            row.put(columnKeys[0], getString(R.string.name));

            String value;
            // The name is taken from the intent extra, not from the GetAccInfo response used by
            // the rows below.
            value = data.getStringExtra("AccName");

            row.put(columnKeys[1], value);
            rows.add(row);
        }

        {
            HashMap<String, Object> row = new HashMap<>();

            String title;

            // The label reads 班级 only when the verify type is "0" and the user role is "1";
            // otherwise it uses the department string resource.
            if (UserSettings.getVerifyType().equals("0") &&
                    UserSettings.getUserRole().equals("1")) {
                title = "班级";
            } else {
                title = getString(R.string.department);
            }

            row.put(columnKeys[0], title);

            String value;

            value = helper.getResponseField("GetAccInfo", "AccDepName");

            row.put(columnKeys[1], value);
            rows.add(row);
        }

        {
            HashMap<String, Object> row = new HashMap<>();
            row.put(columnKeys[0], getString(R.string.sex));

            String value;

            value = helper.getResponseField("GetAccInfo", "Sex");

            row.put(columnKeys[1], value);
            rows.add(row);
        }

        {
            HashMap<String, Object> row = new HashMap<>();
            row.put(columnKeys[0], getString(R.string.person_id));

            String value;

            value = helper.getResponseField("GetAccInfo", "PersonID");

            row.put(columnKeys[1], value);
            rows.add(row);
        }

        {
            HashMap<String, Object> row = new HashMap<>();
            row.put(columnKeys[0], getString(R.string.person_type));

            String value;
            value = helper.getResponseField("GetAccInfo", "AccType");

            row.put(columnKeys[1], value);
            rows.add(row);
        }

        {
            HashMap<String, Object> row = new HashMap<>();
            row.put(columnKeys[0], getString(R.string.open_date));

            String value;

            value = helper.getResponseField("GetAccInfo", "OpenDate");

            row.put(columnKeys[1], value);
            rows.add(row);
        }

        {
            HashMap<String, Object> row = new HashMap<>();
            row.put(columnKeys[0], getString(R.string.expiry_date));

            String value;

            value = helper.getResponseField("GetAccInfo", "DisableDate");

            row.put(columnKeys[1], value);
            rows.add(row);
        }

        return rows;
    }

    /**
     * Phone, email and QQ rows with values taken straight from the GetAccInfo response; the QQ
     * label is a literal rather than a resource.
     */
    private ArrayList<HashMap<String, String>> buildContactRows() {

        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        HashMap<String, String> row;
        String value;

        row = new HashMap<>();
        row.put(columnKeys[0], getString(R.string.phone));
        value = helper.getResponseField("GetAccInfo", "Phone");
        row.put(columnKeys[1], value);
        rows.add(row);

        row = new HashMap<>();
        row.put(columnKeys[0], getString(R.string.email));
        value = helper.getResponseField("GetAccInfo", "Email");
        row.put(columnKeys[1], value);
        rows.add(row);

        row = new HashMap<>();
        row.put(columnKeys[0], "QQ");
        value = helper.getResponseField("GetAccInfo", "QQ");
        row.put(columnKeys[1], value);
        rows.add(row);

        return rows;

    }

    /**
     * Identity type row, plus an identity number row whose value is masked before display.
     */
    private ArrayList<HashMap<String, String>> buildIdRows() {

        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        HashMap<String, String> row;

        String key;
        String value;

        {
            row = new HashMap<>();
            key = getString(R.string.id_type);
            row.put(columnKeys[0], key);
            value = helper.getResponseField("GetAccInfo", "IDType");
            row.put(columnKeys[1], value);
            rows.add(row);
        }

        {
            row = new HashMap<>();
            key = getString(R.string.id_num);
            row.put(columnKeys[0], key);
            value = helper.getResponseField("GetAccInfo", "IDNo");

            // Keeps only a prefix, plus a suffix for long values. A value of 4 to 6 characters
            // keeps its first three and gets eight asterisks. Longer values keep their first and
            // last three around eleven asterisks, so "ABCDEFGHIJ" becomes "ABC***********HIJ".
            // Values of three or fewer characters are shown unchanged.
            if (value.length() > 3 && value.length() <= 6) {
                value = value.substring(0, 3) + "********";
            } else if (value.length() > 6) {
                value = value.substring(0, 3) + "***********" +
                        value.substring(value.length() - 3);
            }

            row.put(columnKeys[1], value);
            rows.add(row);
        }

        return rows;
    }

    private void fillPersonalArea() {

        ArrayList<HashMap<String, Object>> rows = buildPersonalRows();

        for (int i = 0; i < rows.size(); i++) {

            TableRow tableRow = new TableRow(this);

            for (int j = 0; j < 2; j++) {

                if (j == 0) {
                    TextView tv = createCellView(j);
                    tv.setText((String) rows.get(i).get(columnKeys[j]));
                    tableRow.addView(tv);
                } else {

                    // Only the first row's value cell is an ImageView, matching the Bitmap that
                    // buildPersonalRows puts at index 0. It fills the cell, pins the image to the
                    // end, centers it vertically and keeps 25 dp right padding to align with the
                    // text values.
                    if (i == 0) {

                        ImageView imageView = new ImageView(this);
                        imageView.setPadding(ApiHelper.dpToPx(this, 0.0F), ApiHelper.dpToPx(this, 5.0F),
                                ApiHelper.dpToPx(this, 25.0F), ApiHelper.dpToPx(this, 5.0F));

                        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);

                        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                        imageView.setScaleType(ImageView.ScaleType.FIT_END);

                        imageView.setImageBitmap((Bitmap) rows.get(i).get(columnKeys[j]));
                        tableRow.setId(View.generateViewId());
                        tableRow.addView(imageView, layoutParams);
                    } else {
                        TextView tv = createCellView(j);
                        tv.setText((String) rows.get(i).get(columnKeys[j]));
                        tableRow.addView(tv);
                    }
                }
            }

            TableLayout.LayoutParams param = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT
            );

            perAreaTable.addView(tableRow, param);

            // Dividers go between rows only, so n rows produce n - 1 dividers; the contact and
            // identity areas follow the same rule.
            if (i != rows.size() - 1) {
                addDivider(perAreaTable);
            }
        }

    }

    /**
     * Same two-column layout as the personal area, except every value is plain text.
     */
    private void fillContactArea() {

        ArrayList<HashMap<String, String>> rows = buildContactRows();

        for (int i = 0; i < rows.size(); i++) {

            TableRow tableRow = new TableRow(this);

            for (int j = 0; j < 2; j++) {

                TextView tv = createCellView(j);
                tv.setText(rows.get(i).get(columnKeys[j]));

                tableRow.addView(tv);
            }

            TableLayout.LayoutParams param = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT
            );

            contactAreaTable.addView(tableRow, param);

            if (i != rows.size() - 1) {
                addDivider(contactAreaTable);
            }
        }
    }

    private void fillIdArea() {

        ArrayList<HashMap<String, String>> rows = buildIdRows();

        for (int i = 0; i < rows.size(); i++) {

            TableRow tableRow = new TableRow(this);

            for (int j = 0; j < 2; j++) {

                TextView tv = createCellView(j);
                tv.setText(rows.get(i).get(columnKeys[j]));

                tableRow.addView(tv);
            }

            TableLayout.LayoutParams param = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT
            );

            idAreaTable.addView(tableRow, param);

            if (i != rows.size() - 1) {
                addDivider(idAreaTable);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_detail);

        // Created before the fill calls, because the build methods read GetAccInfo fields through
        // it.
        helper = new ApiHelper(this);
        helper.setTitle(getString(R.string.account_detail));

        perAreaTable = findViewById(R.id.account_detail_per_area);
        contactAreaTable = findViewById(R.id.account_detail_contact_area);
        idAreaTable = findViewById(R.id.account_detail_id_area);
        // Must be assigned before the fill calls, since every build and fill method indexes this
        // array.
        columnKeys = new String[]{"Title", "Content"};
        fillPersonalArea();
        fillContactArea();
        fillIdArea();
    }
}
