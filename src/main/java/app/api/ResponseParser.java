/*
 * Parses one XML server reply into header fields, Row maps, Table maps and per-row nested Table
 * lists, and saves some values to UserSettings. parseResponse reads the root element, and
 * parseHeader walks its direct children. parseBody runs only when a Row or Table child was seen,
 * and it reads those same root children again. The copy methods then append the collected maps to
 * caller lists. lastMessage is static, so it holds the Msg of the most recent reply parsed by any
 * instance, or the data error text after a failed parse.
 */
package app.api;

import app.data.UserSettings;

import com.lanmenix.easytong.xibeishida.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class ResponseParser {

    private String action;
    /**
     * Stays "0" when the header has no Code element, so saveLocalData runs only for replies whose
     * Code is exactly "1".
     */
    private String code = "0";
    private static String lastMessage;
    private boolean hasRows = false;
    private boolean hasTables = false;

    private HashMap<String, String> fields;
    private ArrayList<HashMap<String, String>> tables;
    private ArrayList<HashMap<String, String>> rows;
    private ArrayList<ArrayList<HashMap<String, String>>> nestedTables;

    ResponseParser(String action) {
        this.action = action;
        fields = new HashMap<>();
        tables = new ArrayList<>();
        rows = new ArrayList<>();
        nestedTables = new ArrayList<>();
    }

    public static String getLastMessage() {
        return lastMessage;
    }

    private void parseHeader(Element head) {
        List<Element> headers = head.elements();
        int size = headers.size();
        for (int i = 0; i < size; i++) {
            Element element = headers.get(i);
            String key = element.getName();
            String value = element.getTextTrim();
            // Table and Row only set flags and skip fields.put, while Code and Msg break out and
            // are also stored as ordinary fields.
            switch (key) {
                case "Table":
                    hasTables = true;
                    continue;
                case "Row":
                    hasRows = true;
                    continue;
                case "Code":
                    code = value;
                    break;
                case "Msg":
                    lastMessage = value;
                    break;
            }
            fields.put(key, value);
        }
        // The login code is saved for every AccountLogin reply, whether it succeeded or not.
        if (action.equals("AccountLogin"))
            UserSettings.setLoginCode(code);
        if (code.equals("1"))
            saveLocalData();
    }

    private void parseBody(Element body) {
        if (hasRows) parseRows(body);
        if (hasTables) parseTables(body);
    }

    private void parseTables(Element body) {
        List<Element> tables = body.elements("Table");
        int size = tables.size();
        if (size == 0) return;
        for (int i = 0; i < size; i++) {
            Element table = tables.get(i);
            // getNewsPic tables go straight to UserSettings and are not listed, so copyTables
            // gives nothing for that action.
            if (action.equals("getNewsPic")) {
                String newsNum = table.elementTextTrim("NewsNum");
                String pic = table.elementTextTrim("Pic");
                String picId = table.elementTextTrim("PicId");
                UserSettings.saveAdvicePic(picId, pic, newsNum);
            } else {
                this.tables.add(parseRowMap(table));
            }
        }
    }

    private HashMap<String, String> parseRowMap(Element source) {
        List<Element> elements = source.elements();
        HashMap<String, String> rowMap = new HashMap<>();
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            rowMap.put(element.getName(), element.getTextTrim());
        }
        return rowMap;
    }

    private void parseRows(Element body) {
        List<Element> rows = body.elements("Row");
        int size = rows.size();
        if (size == 0) return;
        for (int i = 0; i < size; i++) {
            Element row = rows.get(i);
            this.rows.add(parseRowMap(row));
            List<Element> tables = row.elements("Table");
            int tableCount = tables.size();
            // An empty list is still added, so that nestedTables stays index-aligned with rows.
            if (tableCount == 0) {
                nestedTables.add(new ArrayList<>());
                continue;
            }
            ArrayList<HashMap<String, String>> nested = new ArrayList<>();
            for (int j = 0; j < tableCount; j++) {
                Element table = tables.get(j);
                nested.add(parseRowMap(table));
            }
            nestedTables.add(nested);
        }
    }

    private void saveLocalData() {
        switch (action) {
            case "AccountLogin":
                UserSettings.setAccNum(fields.get("AccNum"));
                break;
            case "GetCardPic":
                UserSettings.saveCardPic(fields.get("EPID"), fields.get("Pic"), fields.get("PicVersion"));
                break;
            case "GetBusinessPhoto":
                UserSettings.saveBusinessPhoto(fields.get("BusinessNum"), fields.get("Photo"), fields.get("PhotoVersion"));
                break;
        }
    }

    public static void setLastMessage(String message) {
        ResponseParser.lastMessage = message;
    }

    public String getField(String name) {
        // Returns "" when no header field was parsed at all, for example after a failed parse, and
        // null when only the named field is missing.
        if (fields.size() == 0) return "";
        return fields.get(name);
    }

    public String getCode() {
        return this.code;
    }

    public void copyTables(ArrayList<HashMap<String, String>> newTables) {
        // Appends references to the parsed maps, leaving any earlier entries in the caller's list.
        newTables.addAll(this.tables);
    }

    void copyNested(ArrayList<ArrayList<HashMap<String, String>>> newNested) {
        newNested.addAll(this.nestedTables);
    }

    void copyRows(ArrayList<HashMap<String, String>> newRow) {
        newRow.addAll(rows);
    }

    void parseResponse(String response) {
        try {
            SAXReader reader = new SAXReader();
            // 外部实体一律解析为空内容
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = reader.read(new StringReader(response));
            Element root = document.getRootElement();
            parseHeader(root);

            if (!hasRows && !hasTables) return;
            parseBody(root);
        } catch (Exception e) {
            lastMessage = ApiHelper.getAppString(R.string.data_error);
            code = "0";
            e.printStackTrace();
        }
    }
}
