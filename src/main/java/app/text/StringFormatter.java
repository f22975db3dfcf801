/*
 * Holds static helpers for small int and float formulas, for string building with StringBuilder,
 * StringBuffer or String concatenation, for filling maps and SparseArrays with fresh lists or
 * pairs, and for reading a binder wrapper out of a Parcel. The helpers share no state. Each call
 * stands alone, and several of them change the builder or map passed in. LogHelper.newLogBuilder
 * starts its log messages with newBuilderWith.
 */
package app.text;

import android.os.Parcel;
import android.util.Pair;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.IObjectWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public class StringFormatter {

    /**
     * Returns (value - shift) * factor + offset. For example, 5, 2, 3, 1 gives (5 - 2) * 3 + 1 =
     * 10.
     */
    public static float scaleAndOffset(final float value, final float shift, final float factor, final float offset) {
        return (value - shift) * factor + offset;
    }

    /**
     * Returns (value + shift) * factor + offset. For example, 5, 2, 3, 1 gives (5 + 2) * 3 + 1 =
     * 22.
     */
    public static int scaleAndOffsetInt(final int value, final int shift, final int factor, final int offset) {
        // Int arithmetic wraps silently on overflow, so a large value times factor can come back
        // negative.
        return (value + shift) * factor + offset;
    }

    /**
     * Reads a strong binder from the parcel as an {@link IObjectWrapper} and recycles the parcel.
     *
     * @param parcel Parcel holding the binder.
     * @return Wrapper for the binder read from the parcel.
     */
    public static IObjectWrapper readBinderWrapper(final Parcel parcel) {
        final IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        // The parcel is recycled before returning, so the caller must not read from or pass on the
        // parcel after this call.
        parcel.recycle();

        return wrapper;
    }

    /**
     * charAt throws IndexOutOfBoundsException unless 0 <= index < text.length(); the char is boxed
     * to a Character before the mapper sees it.
     */
    public static Object mapCharAt(final CharSequence text, final int index, final Function1 mapper) {
        return mapper.invoke(text.charAt(index));
    }

    public static String buildStringWithInt(final int capacity, final String prefix, final int value) {
        // Capacity only sizes the starting buffer, which grows as needed; a negative capacity
        // throws NegativeArraySizeException. For example 16, "id=", 5 gives "id=5".
        return new StringBuilder(capacity).append(prefix).append(value).toString();


    }

    public static String buildStringWithTwoInts(final int capacity, final String prefix, final int value,
                                                final String sep, final int value2) {
        return new StringBuilder(capacity).append(prefix).append(value).append(sep).append(value2).toString();

    }

    public static String buildStringThreeParts(final int capacity, final String prefix, final String part2,
                                               final String part3) {
        return new StringBuilder(capacity).append(prefix).append(part2).append(part3).toString();

    }

    public static String appendExceptionLabel(final RecyclerView recyclerView, final StringBuilder reason) {
        // Appends to the caller's builder, so reason keeps the added text. For example a reason of
        // "Inconsistency" becomes "Inconsistency " followed by the view's toString and its
        // adapter, layout manager and context.
        reason.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return reason.toString();

    }

    public static String concatInt(String result, int i) {
        // Strings are immutable: reassigning the parameter leaves the caller's string unchanged,
        // and only the returned value holds the result. A null result becomes the text "null"
        // followed by the number.
        result += i;
        return result;

    }

    public static String concatIntWithSuffix(String result, int i, String s) {
        // i + s is string concatenation because s is a String, so ("n=", 3, "px") gives "n=3px".
        result += i + s;
        return result;

    }

    public static String concatLong(String result, long value) {
        result += value;
        return result;

    }

    public static String concatFragment(String result, Fragment fragment, String s) {
        result += fragment + s;
        return result;

    }

    public static String concatTwo(String result, String part) {
        result += part;
        return result;

    }

    public static String concatThree(String result, String part1, String part2) {
        result += part1 + part2;
        return result;

    }

    public static String concatFour(String result, String part1, String part2, String part3) {
        result += part1 + part2 + part3;
        return result;

    }

    public static String appendIntAndString(final StringBuilder logBuilder, final int responseCode, final String msg) {
        // Changes the caller's builder, so repeated calls on one builder pile up text. For example
        // an empty builder with 404 and " not found" returns "404 not found".
        logBuilder.append(responseCode);
        logBuilder.append(msg);

        return logBuilder.toString();

    }

    public static String appendObjectAndString(final StringBuilder logBuilder, final Object responseCode,
                                               final String msg) {
        logBuilder.append(responseCode);
        logBuilder.append(msg);

        return logBuilder.toString();

    }

    public static String appendTwoStrings(final StringBuilder logBuilder, final String responseCode, final String msg) {
        logBuilder.append(responseCode);
        logBuilder.append(msg);

        return logBuilder.toString();

    }

    public static StringBuffer newStringBuffer(final String text) {
        // StringBuffer synchronizes its methods, unlike the StringBuilder returned by the other
        // builders here.
        return new StringBuffer().append(text);

    }

    public static ArrayList putNewListInLinkedMap(final LinkedHashMap linkedHashMap, final Object key) {
        final ArrayList value = new ArrayList();
        // Any list already stored under the key is replaced. The returned list is the stored
        // instance, so items added to it show up in the map. An existing key keeps its place in
        // the LinkedHashMap's insertion order.
        linkedHashMap.put(key, value);
        return value;

    }

    public static ArrayList putNewListInMap(final Map map, final Object key) {
        final ArrayList value = new ArrayList();
        map.put(key, value);
        return value;

    }

    public static void putSingletonLists(final String val1, final SparseArray map, final int key1, final String val2,
                                         final int key2, final String val3, final int key3, final String val4,
                                         final int key4) {
        // Each value goes in as an immutable one-element list. If two keys are equal, the later
        // put wins, so key4 overrides the others.
        map.put(key1, Collections.singletonList(val1));
        map.put(key2, Collections.singletonList(val2));
        map.put(key3, Collections.singletonList(val3));
        map.put(key4, Collections.singletonList(val4));

    }

    public static void logFragment(String tag, Fragment fragment) {
        final String logMsg = tag + fragment;
    }

    public static void putPair(final String part1, final String part2, final SparseArray sparseArray,
                               final int key) {
        // part1 becomes the pair's first element and part2 its second; an existing entry at key is
        // replaced.
        sparseArray.put(key, new Pair<>(part1, part2));
    }

    public static int scaleDivideOffset(final int value, final int scale, final int divider, final int offset) {
        // Multiplies before dividing, and int division drops the remainder toward zero: 7, 3, 2, 1
        // gives 21 / 2 = 10, plus 1 = 11. A divider of 0 throws ArithmeticException.
        return value * scale / divider + offset;
    }

    public static int lengthPlusInt(final String text, final int i) {
        // String.valueOf turns null into "null", so a null text counts as length 4: ("abc", 2)
        // gives 5 and (null, 2) gives 6.
        return String.valueOf(text).length() + i;

    }

    public static StringBuilder newBuilderWith(final String text) {
        // Appending a null text adds the characters "null".
        return new StringBuilder().append(text);


    }

    public static StringBuilder newBuilderWithIntSuffix(final String eventName, final int eventId, final String event) {
        // For example "evt", 3, "x" gives a builder holding "evt3x".
        return new StringBuilder().append(eventName).append(eventId).append(event);
    }

    public static StringBuilder newBuilderWithTwo(final String eventName, final String event) {
        return new StringBuilder().append(eventName).append(event);

    }

    public static StringBuilder newBuilderWithThree(final String first, final String middle, final String last) {
        return new StringBuilder().append(first).append(middle).append(last);
    }

}
