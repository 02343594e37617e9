/*
 * Reads rows of the SQLite table "poem" and turns them into Poem holders. Callers pick columns
 * with the FLAG_ bit mask: columnsFor turns the mask into a column list, the query asks for
 * exactly those columns, and readPoem copies only those columns from each cursor row, so fields
 * that were not asked for keep 0 or null. Every query method except queryById also takes a
 * caller-supplied custArg clause that goes into the WHERE condition. Each method catches any
 * exception, reports it through Analytics and returns whatever it had built so far, never null,
 * and closes its cursor in a finally block.
 */
package com.kk.poem.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.kk.poem.stats.Analytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PoemQuery {
    private static final String TABLE_NAME = "poem";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MINGCHENG = "mingcheng";
    public static final String COLUMN_ZUOZHE = "zuozhe";
    public static final String COLUMN_SHIPIN = "shipin";
    public static final String COLUMN_TICAI = "ticai";
    public static final String COLUMN_CHAODAI = "chaodai";
    public static final String COLUMN_GUOJIA = "guojia";
    public static final String COLUMN_FENLEI = "fenlei";
    public static final String COLUMN_JIEDUAN = "jieduan";
    public static final String COLUMN_KEBEN = "keben";
    public static final String COLUMN_CONGSHU = "congshu";
    public static final String COLUMN_CHUCHU = "chuchu";
    public static final String COLUMN_ZHAIYAO = "zhaiyao";
    public static final String COLUMN_YUANWEN = "yuanwen";

    // Bit flags selecting which columns a query returns
    public static final long FLAG_ID = 1;
    public static final long FLAG_MINGCHENG = 2;
    public static final long FLAG_ZUOZHE = 4;
    public static final long FLAG_SHIPIN = 8;
    public static final long FLAG_TICAI = 16;
    public static final long FLAG_CHAODAI = 32;
    public static final long FLAG_GUOJIA = 64;
    public static final long FLAG_FENLEI = 128;
    public static final long FLAG_JIEDUAN = 256;
    public static final long FLAG_KEBEN = 512;
    public static final long FLAG_CONGSHU = 1024;
    /**
     * The values keep doubling, one bit per column: 1024 * 2 is 2048 (bit 11), up to 1024 * 8 =
     * 8192 (bit 13) for yuanwen.
     */
    public static final long FLAG_CHUCHU = 1024 * 2;
    public static final long FLAG_ZHAIYAO = 1024 * 4;
    public static final long FLAG_YUANWEN = 1024 * 8;
    /**
     * 0xFFFF sets bits 0 to 15, which covers all fourteen flags above, so this selects every
     * column.
     */
    public static final long FLAG_ALL = 0xFFFF;

    /**
     * Plain holder for one row; only the fields whose columns were queried are filled, so id and
     * shipin read 0 and the strings read null when not selected.
     */
    public static class Poem {
        public int id;
        public int shipin;
        public String mingcheng;
        public String zuozhe;
        public String ticai;
        public String chaodai;
        public String guojia;
        public String fenlei;
        public String jieduan;
        public String keben;
        public String congshu;
        public String chuchu;
        public String zhaiyao;
        public String yuanwen;
    }

    /**
     * Returns a fresh, empty Poem (id 0, all strings null) rather than null when no row matches or
     * the query fails, so callers cannot tell "missing" from "failed" by the return value.
     */
    protected static Poem queryById(SQLiteDatabase database, int poemId, long flags) {
        // FLAG_ID is always added, so the result carries its id whatever the flags ask for.
        List<String> columns = columnsFor(FLAG_ID | flags);
        // poemId is an int, so concatenating it yields a bare number such as "_id=42" with no
        // quoting needed.
        String where = COLUMN_ID + "=" + poemId;
        Cursor cursor = null;
        Poem result = new Poem();
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[]{}), where, null, null, null, null);
            // The count check comes before moveToFirst, so readPoem is only ever called on a real
            // row; with several matches only the first is read.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = readPoem(columns, cursor);
            }
        } catch (final Exception e) {
            // The Throwable is created here, so the reported file and line are those of this catch
            // block, not where e was thrown; e.toString() carries the exception's own type and
            // message.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            Analytics.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

    }

    /**
     * Matches any of the given ids and also requires custArg, which is appended verbatim. Rows
     * come back in whatever order the query returns them; the code does not tie that order to
     * idList.
     */
    protected static List<Poem> queryByIds(SQLiteDatabase database, String[] idList, String custArg, long flags) {
        List<String> columns = columnsFor(FLAG_ID | flags);
        StringBuffer buffer = new StringBuffer();
        int count = idList.length;
        buffer.append("(");
        for (int i = 0; i < count; i++) {
            // Each id is passed through sqlEscapeString, which wraps it in single quotes and
            // doubles any quote inside it, so every id becomes a string literal.
            buffer.append(COLUMN_ID).append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(idList[i])));
            if (i < count - 1) {
                buffer.append(" OR ");
            }
        }
        // For idList {"3", "7"} and custArg "x" the finished clause is "(_id='3' OR _id='7') AND
        // x"; the parentheses keep the OR group apart from the AND.
        buffer.append(")").append(" AND " + custArg);
        Cursor cursor = null;
        List<Poem> result = new LinkedList<Poem>();
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[]{}), buffer.toString(), null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    result.add(readPoem(columns, cursor));
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            Analytics.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns one Poem per distinct zuozhe value matching custArg, with only zuozhe set; custArg
     * is required because the SQL always contains "where".
     */
    protected static List<Poem> queryAuthors(SQLiteDatabase database, String custArg) {
        Cursor cursor = null;
        List<Poem> result = new ArrayList<Poem>();
        String sql = "select distinct " + COLUMN_ZUOZHE + " from " + TABLE_NAME + " where " + custArg;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int zuozheIndex = cursor.getColumnIndex(COLUMN_ZUOZHE);
                do {
                    Poem p = new Poem();
                    p.zuozhe = cursor.getString(zuozheIndex);
                    result.add(p);
                } while (cursor.moveToNext());

            }
        } catch (final Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            Analytics.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Concatenates the fenlei value of every row matching custArg into one string, back to back
     * with no separator added between rows; no match or a failure gives "".
     */
    protected static String queryCategories(SQLiteDatabase database, String custArg) {

        Cursor cursor = null;
        StringBuffer result = new StringBuffer();
        String[] columns = new String[]{COLUMN_FENLEI};
        try {
            cursor = database.query(TABLE_NAME, columns, custArg, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int fenleiIndex = cursor.getColumnIndex(COLUMN_FENLEI);
                do {
                    result.append(cursor.getString(fenleiIndex));
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            Analytics.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result.toString();
    }

    /**
     * Same pattern as queryAuthors but over chaodai: one Poem per distinct value, with only
     * chaodai set.
     */
    protected static List<Poem> queryDynasties(SQLiteDatabase database, String custArg) {
        Cursor cursor = null;
        List<Poem> result = new ArrayList<PoemQuery.Poem>();
        String sql = "select distinct " + COLUMN_CHAODAI + " from " + TABLE_NAME + " where " + custArg;
        try {
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int chaodaiIndex = cursor.getColumnIndex(COLUMN_CHAODAI);
                do {
                    Poem p = new Poem();
                    p.chaodai = cursor.getString(chaodaiIndex);
                    result.add(p);
                } while (cursor.moveToNext());

            }
        } catch (final Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            Analytics.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Empty or null filter arguments are ignored by buildWhere; the non-empty ones and custArg are
     * all joined with AND. limit goes straight into the LIMIT clause, and a null limit means no
     * limit.
     */
    protected static List<Poem> search(SQLiteDatabase database, String dynasty, String author, String category, String series, String textbook,
            String custArg, String limit, long flags) {
        // FLAG_ID is not forced here, unlike the other queries. The id is read only if the flags
        // include it.
        List<String> columns = columnsFor(flags);
        String where = buildWhere(dynasty, author, category, series, textbook);

        // With no filters the where is custArg alone, so this avoids a leading " AND ".
        if (TextUtils.isEmpty(where)) {
            where = custArg;
        } else {
            where += " AND " + custArg;
        }

        List<Poem> result = new LinkedList<Poem>();
        Cursor cursor = null;
        try {
            // Results are ordered by shipin, highest first, whether or not shipin is among the
            // selected columns.
            cursor = database.query(TABLE_NAME, columns.toArray(new String[]{}), where, null, null, null, COLUMN_SHIPIN + " DESC", limit);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    result.add(readPoem(columns, cursor));
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            Analytics.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Substring search on the full text: text "moon" yields "yuanwen LIKE '%moon%'", then custArg
     * is ANDed on.
     */
    protected static List<Poem> queryByText(SQLiteDatabase database, String text, String custArg, long flags) {
        List<String> columns = columnsFor(FLAG_ID | flags);
        // The % wildcards are added before escaping, so they end up inside the quoted literal
        // where LIKE treats them as "any characters".
        String where = COLUMN_YUANWEN + " LIKE " + DatabaseUtils.sqlEscapeString("%" + text + "%");

        where += " AND " + custArg;

        List<Poem> result = new LinkedList<Poem>();

        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[]{}), where, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    result.add(readPoem(columns, cursor));
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            Analytics.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * columns must be the same list the query asked for; each field is read only if its column
     * name is in that list, so a column missing from the cursor is never looked up.
     */
    private static Poem readPoem(List<String> columns, Cursor cursor) {
        Poem p = new Poem();

        // List.contains is a linear scan, and each of the fourteen checks runs once per row.
        if (columns.contains(COLUMN_ID)) {
            p.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        }

        if (columns.contains(COLUMN_MINGCHENG)) {
            p.mingcheng = cursor.getString(cursor.getColumnIndex(COLUMN_MINGCHENG));
        }

        if (columns.contains(COLUMN_ZUOZHE)) {
            p.zuozhe = cursor.getString(cursor.getColumnIndex(COLUMN_ZUOZHE));
        }

        if (columns.contains(COLUMN_SHIPIN)) {
            p.shipin = cursor.getInt(cursor.getColumnIndex(COLUMN_SHIPIN));
        }

        if (columns.contains(COLUMN_TICAI)) {
            p.ticai = cursor.getString(cursor.getColumnIndex(COLUMN_TICAI));
        }

        if (columns.contains(COLUMN_CHAODAI)) {
            p.chaodai = cursor.getString(cursor.getColumnIndex(COLUMN_CHAODAI));
        }

        if (columns.contains(COLUMN_GUOJIA)) {
            p.guojia = cursor.getString(cursor.getColumnIndex(COLUMN_GUOJIA));
        }

        if (columns.contains(COLUMN_FENLEI)) {
            p.fenlei = cursor.getString(cursor.getColumnIndex(COLUMN_FENLEI));
        }

        if (columns.contains(COLUMN_JIEDUAN)) {
            p.jieduan = cursor.getString(cursor.getColumnIndex(COLUMN_JIEDUAN));
        }

        if (columns.contains(COLUMN_KEBEN)) {
            p.keben = cursor.getString(cursor.getColumnIndex(COLUMN_KEBEN));
        }

        if (columns.contains(COLUMN_CONGSHU)) {
            p.congshu = cursor.getString(cursor.getColumnIndex(COLUMN_CONGSHU));
        }

        if (columns.contains(COLUMN_CHUCHU)) {
            p.chuchu = cursor.getString(cursor.getColumnIndex(COLUMN_CHUCHU));
        }

        if (columns.contains(COLUMN_ZHAIYAO)) {
            p.zhaiyao = cursor.getString(cursor.getColumnIndex(COLUMN_ZHAIYAO));
        }

        if (columns.contains(COLUMN_YUANWEN)) {
            p.yuanwen = cursor.getString(cursor.getColumnIndex(COLUMN_YUANWEN));
        }

        return p;
    }

    /**
     * Columns are listed in bit order, whatever order the flags were OR-ed in. Flags of 0 give
     * an empty list.
     */
    private static List<String> columnsFor(long flags) {
        List<String> columns = new LinkedList<String>();
        // Example: FLAG_MINGCHENG | FLAG_ZUOZHE is 6; with FLAG_ID ORed in it is 7, giving [_id,
        // mingcheng, zuozhe].
        if ((flags & FLAG_ID) != 0) {
            columns.add(COLUMN_ID);
        }
        if ((flags & FLAG_MINGCHENG) != 0) {
            columns.add(COLUMN_MINGCHENG);
        }
        if ((flags & FLAG_ZUOZHE) != 0) {
            columns.add(COLUMN_ZUOZHE);
        }
        if ((flags & FLAG_SHIPIN) != 0) {
            columns.add(COLUMN_SHIPIN);
        }
        if ((flags & FLAG_TICAI) != 0) {
            columns.add(COLUMN_TICAI);
        }
        if ((flags & FLAG_CHAODAI) != 0) {
            columns.add(COLUMN_CHAODAI);
        }
        if ((flags & FLAG_GUOJIA) != 0) {
            columns.add(COLUMN_GUOJIA);
        }
        if ((flags & FLAG_FENLEI) != 0) {
            columns.add(COLUMN_FENLEI);
        }
        if ((flags & FLAG_JIEDUAN) != 0) {
            columns.add(COLUMN_JIEDUAN);
        }
        if ((flags & FLAG_KEBEN) != 0) {
            columns.add(COLUMN_KEBEN);
        }
        if ((flags & FLAG_CONGSHU) != 0) {
            columns.add(COLUMN_CONGSHU);
        }
        if ((flags & FLAG_CHUCHU) != 0) {
            columns.add(COLUMN_CHUCHU);
        }
        if ((flags & FLAG_ZHAIYAO) != 0) {
            columns.add(COLUMN_ZHAIYAO);
        }
        if ((flags & FLAG_YUANWEN) != 0) {
            columns.add(COLUMN_YUANWEN);
        }

        return columns;
    }

    /**
     * Builds an AND-joined condition from whichever arguments are non-empty; chaodai and zuozhe
     * test exact equality, fenlei and congshu test membership in a '#'-delimited list, and all
     * values are quoted with sqlEscapeString. All arguments empty or null gives "".
     */
    private static String buildWhere(String dynasty, String poet, String category, String series, String textbook) {
        String where = "";
        if (!TextUtils.isEmpty(dynasty)) {
            where = COLUMN_CHAODAI + " = " + DatabaseUtils.sqlEscapeString(dynasty);
        }

        // Each later clause prepends " AND " only if something is already in where, so the result
        // never starts or ends with a connector.
        if (!TextUtils.isEmpty(poet)) {
            if (!TextUtils.isEmpty(where)) {
                where += " AND ";
            }
            where += COLUMN_ZUOZHE + " = " + DatabaseUtils.sqlEscapeString(poet);
        }

        // The value is wrapped in '#' markers: category "spring" gives "fenlei LIKE '%#spring#%'",
        // which matches a stored value like "#autumn#spring#" but not "#springtime#".
        if (!TextUtils.isEmpty(category)) {
            if (!TextUtils.isEmpty(where)) {
                where += " AND ";
            }
            where += COLUMN_FENLEI + " LIKE " + DatabaseUtils.sqlEscapeString("%#" + category + "#%");
        }

        // Same '#'-delimited matching as category, applied to congshu.
        if (!TextUtils.isEmpty(series)) {
            if (!TextUtils.isEmpty(where)) {
                where += " AND ";
            }
            where += COLUMN_CONGSHU + " LIKE " + DatabaseUtils.sqlEscapeString("%#" + series + "#%");
        }

        // The keben test is exact equality. Nothing is added around textbook.
        if (!TextUtils.isEmpty(textbook)) {
            if (!TextUtils.isEmpty(where)) {
                where += " AND ";
            }
            where += COLUMN_KEBEN + " = " + DatabaseUtils.sqlEscapeString(textbook);
        }

        // For dynasty "A" and poet "B" the result is "chaodai = 'A' AND zuozhe = 'B'".
        return where;
    }
}
