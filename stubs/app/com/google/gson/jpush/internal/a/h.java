// Stand-in for the push SDK's renamed Gson (not served under these names): the tree reader, reading
// an object held as a Map, whose names it hands out as values once a member is taken.
package com.google.gson.jpush.internal.a;

import com.google.gson.jpush.b.a;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class h extends a {
    private final Iterator<? extends Map.Entry<String, ?>> members;
    private final List<Object> stack = new ArrayList<>();

    public h(Map<String, ?> object) {
        super("");
        this.members = object.entrySet().iterator();
    }

    // Takes the next member and makes its name the next value, before the member's value.
    public void o() {
        // Unlike Gson, no name check; past the last member, next() throws.
        Map.Entry<String, ?> member = this.members.next();
        this.stack.add(member.getValue());
        this.stack.add(member.getKey());
    }

    @Override
    public String f() {
        if (this.stack.isEmpty()) {
            return this.members.hasNext() ? "NAME" : "END_OBJECT";
        }
        Object top = this.stack.get(this.stack.size() - 1);
        return top instanceof String ? "STRING" : top instanceof Number ? "NUMBER"
                : top instanceof Boolean ? "BOOLEAN" : top == null ? "NULL" : "BEGIN_OBJECT";
    }
}
