/*
 * Builds table schemas, row writes and row reads all from the models' public fields by reflection,
 * so a field added to STKDocHead or STKDocDetail becomes a column, a value and a read-back
 * property at once. Headers are unique per CO, TxTp and DocNo; lines get their own RecID and are
 * grouped under a document by CO, Branch, TxTp and DocNo.
 */
package com.solrinix.genesis_core.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrinix.genesis_core.model.STKDocDetail;
import com.solrinix.genesis_core.model.STKDocHead;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local store of stock documents: one table of headers, one of lines, with a column per model
 * field. The server numbers documents per company and type, so a header is found by CO, TxTp and
 * DocNo.
 */
public class LocalDB extends SQLiteOpenHelper {
    private static final String HDR = "STKDOCHDR", DET = "STKDOCDET";

    public LocalDB(Context context) {
        // onCreate runs only when this file does not exist yet, e.g. on first launch or after the
        // settings reset deletes it.
        super(context, "genesis_core.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ON CONFLICT REPLACE makes a second insert with the same CO, TxTp and DocNo delete the
        // old row and add the new one, which updateStkDocHdr relies on.
        db.execSQL("CREATE TABLE " + HDR + " (" + columns(STKDocHead.class) + ", UNIQUE (CO, TxTp, DocNo) ON CONFLICT REPLACE)");
        // The replace depends on the exact text "RecID INTEGER" that columns produces for an int
        // field named RecID.
        db.execSQL("CREATE TABLE " + DET + " (" + columns(STKDocDetail.class).replace("RecID INTEGER", "RecID INTEGER PRIMARY KEY AUTOINCREMENT") + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * String maps to TEXT, int to INTEGER and every other type to REAL, in getFields order.
     */
    private static String columns(Class<?> type) {
        StringBuilder sql = new StringBuilder();
        for (Field f : type.getFields()) {
            if (sql.length() > 0) sql.append(", ");
            sql.append(f.getName()).append(f.getType() == String.class ? " TEXT" : f.getType() == int.class ? " INTEGER" : " REAL");
        }
        return sql.toString();
    }

    /**
     * Mirrors the column mapping: int and float are stored as numbers, and any other field is cast
     * to String.
     */
    private static ContentValues values(Object item) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : item.getClass().getFields()) {
                if (f.getType() == int.class) values.put(f.getName(), f.getInt(item));
                else if (f.getType() == float.class) values.put(f.getName(), f.getFloat(item));
                else values.put(f.getName(), (String) f.get(item));
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        return values;
    }

    private <T> List<T> query(String table, Class<T> type, String where, String... args) {
        List<T> rows = new ArrayList<>();
        // Ordering by rowid returns rows in insertion order; a replaced header gets a new rowid
        // and so moves to the end.
        try (Cursor c = getReadableDatabase().query(table, null, where, args, null, null, "rowid")) {
            while (c.moveToNext()) {
                T item = type.newInstance();
                for (Field f : type.getFields()) {
                    // Every public field needs a matching column or getColumnIndexOrThrow throws;
                    // a NULL text column reads back as "".
                    int i = c.getColumnIndexOrThrow(f.getName());
                    if (f.getType() == int.class) f.setInt(item, c.getInt(i));
                    else if (f.getType() == float.class) f.setFloat(item, c.getFloat(i));
                    else f.set(item, c.isNull(i) ? "" : c.getString(i));
                }
                rows.add(item);
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        return rows;
    }

    /** Inserts the header, or replaces the one stored under the same CO, TxTp and DocNo. */
    public boolean updateStkDocHdr(STKDocHead head) {
        // insert returns -1 on failure, but an existing key is replaced by the table's conflict
        // clause rather than failing.
        return getWritableDatabase().insert(HDR, null, values(head)) != -1;
    }

    public boolean updateStkDocHdr_ID(STKDocHead head) {
        // Changes only an existing row, returning false when no header with that key is stored.
        return getWritableDatabase().update(HDR, values(head), "CO=? AND TxTp=? AND DocNo=?",
                new String[]{head.CO, head.TxTp, String.valueOf(head.DocNo)}) > 0;
    }

    /** The header of the document; the branch is not part of its key. */
    public STKDocHead getStkDocHdr(String co, String branch, String txTp, int docNo) {
        List<STKDocHead> rows = query(HDR, STKDocHead.class, "CO=? AND TxTp=? AND DocNo=?", co, txTp, String.valueOf(docNo));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void createStkDocDet(List<STKDocDetail> lines) {
        for (STKDocDetail line : lines) {
            ContentValues values = values(line);
            // RecID is left out so SQLite assigns one; the returned id is written back into the
            // line, so later updates find the row.
            values.remove("RecID");
            line.RecID = (int) getWritableDatabase().insert(DET, null, values);
        }
    }

    /** Inserts a new line, or updates the stored one with the same RecID. */
    public void updateStkDocDet(STKDocDetail line) {
        // A RecID of zero or below marks a line never stored, such as one fresh from
        // Utils.GetDocDetail.
        if (line.RecID > 0) updateStkDocDet_ID(line);
        else createStkDocDet(Collections.singletonList(line));
    }

    public boolean updateStkDocDet_ID(STKDocDetail line) {
        return getWritableDatabase().update(DET, values(line), "RecID=?", new String[]{String.valueOf(line.RecID)}) > 0;
    }

    public List<STKDocDetail> getStkDocDet(String co, String branch, String txTp, int docNo) {
        return query(DET, STKDocDetail.class, "CO=? AND Branch=? AND TxTp=? AND DocNo=?", co, branch, txTp, String.valueOf(docNo));
    }

    public STKDocDetail getStkDocDet(String co, String branch, String txTp, int docNo, String stockCode, String linkCode) {
        // Returns the first match in insertion order; nothing makes stock and link code unique
        // within a document.
        List<STKDocDetail> rows = query(DET, STKDocDetail.class, "CO=? AND Branch=? AND TxTp=? AND DocNo=? AND StockCode=? AND LinkCode=?",
                co, branch, txTp, String.valueOf(docNo), stockCode, linkCode);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void deleteStkDocDet(String co, String branch, String txTp, String docNo) {
        // Removes every line of the document; docNo bound as text still matches the INTEGER column
        // because SQLite applies the column's affinity.
        getWritableDatabase().delete(DET, "CO=? AND Branch=? AND TxTp=? AND DocNo=?", new String[]{co, branch, txTp, docNo});
    }

    public void deleteStkDocDet(int recId) {
        getWritableDatabase().delete(DET, "RecID=?", new String[]{String.valueOf(recId)});
    }
}
