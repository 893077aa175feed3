package com.igexin.push.core.b;

/**
 * Holds a string given at construction and passes it unchanged with code 3 to h.access$3700.
 */
class x extends com.igexin.push.b.d {
    final h b;
    final String a;

    x(h owner, String str) {
        this.b = owner;
        this.a = str;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 3, this.a);
    }
}
