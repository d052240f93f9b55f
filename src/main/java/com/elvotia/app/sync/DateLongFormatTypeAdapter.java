/*
 * Gson adapter that stores dates as plain epoch-millisecond numbers.
 */
package com.elvotia.app.sync;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Writes a Date as its epoch milliseconds (a JSON number) and reads it back. null stays null. The
 * output is part of every document and page etag, so it must not depend on locale or time zone.
 */
public class DateLongFormatTypeAdapter extends TypeAdapter<Date> {

    public DateLongFormatTypeAdapter() {
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        // A null Date is written as JSON null, so it reads back as null rather than as 0.
        if (value == null) {
            out.nullValue();
            return;
        }
        // For example, new Date(1500000000000L) is written as 1500000000000.
        out.value(value.getTime());
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            // The null token is consumed so the reader moves past it before returning.
            in.nextNull();
            return null;
        }
        // A number written as a string ("1500000000000") is read as well.
        return new Date(in.nextLong());
    }
}
