/*
 * Pairs an enum row type with an untyped payload so that list adapters can tell row kinds apart
 * and compare rows by value. Rows are built through wrap or wrapList, since the constructor is
 * protected. Callers pull the payload back out through the typed getters or the generic get; each
 * one casts to whatever the caller expects. The payload stays mutable through setData.
 */
package net.dorrilin.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import androidx.annotation.NonNull;

import net.dorrilin.common.model.Organization;

import org.json.JSONObject;

/**
 * Wraps an object to be used in a RecyclerView, and includes additional info that is helpful
 * for disambiguiating objects for data binding.
 *
 */
public class RecyclerViewRow<ET extends Enum<ET>> {
    public final ET type;
    public Object data;

    protected RecyclerViewRow(@NonNull ET type, Object data) {
        this.type = type;
        this.data = data;
    }

    @Override
    public boolean equals(Object obj) {
        // Two rows match only when their types are equal and their payloads are equal by
        // Objects.equals, so two null payloads of the same type are equal.
        return obj instanceof RecyclerViewRow &&
                type.equals(((RecyclerViewRow) obj).type) &&
                Objects.equals(data, ((RecyclerViewRow) obj).data);
    }

    public CharSequence getAsCharSequence() {
        return (CharSequence) data;
    }

    public JSONObject getAsJSONObject() {
        return (JSONObject) data;
    }

    public Organization getAsOrganization() {
        return (Organization) data;
    }

    public void setData(CharSequence charSequence) {
        this.data = charSequence;
    }

    /**
     * The type is inferred from the call site and the cast is unchecked, so a wrong target type
     * surfaces as a ClassCastException where the result is used, not here.
     */
    public <T> T get() {
        return (T) data;
    }

    @Override
    public int hashCode() {
        // The hash comes from the formatted "type-data" string, so it relies on the payload's
        // toString; with default enum names, type FOO and data "x" hash the string "FOO-x", and a
        // null payload prints as "null".
        return String.format("%1$s-%2$s", type, data).hashCode();
    }

    @Override
    public String toString() {
        return String.format("<%1$s: %2$s>", type, data);
    }

    @NonNull
    public static <ET extends Enum<ET>> RecyclerViewRow<ET> wrap(@NonNull ET type, Object data) {
        return new RecyclerViewRow<ET>(type, data);
    }

    /**
     * Every element is wrapped with the same type, in iteration order; an empty iterable gives an
     * empty list.
     */
    public static <ET extends Enum<ET>> List<RecyclerViewRow<ET>> wrapList(@NonNull ET type, Iterable<?> list) {
        List<RecyclerViewRow<ET>> result = new ArrayList<>();
        for (Object child : list) {
            result.add(new RecyclerViewRow<>(type, child));
        }
        return result;
    }
}
