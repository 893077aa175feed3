package com.igexin.push.core.b;

/**
 * Holds a boolean given at construction and passes it as text with code 40 to h.access$3700.
 */
class v extends com.igexin.push.b.d {
    final h b;
    final boolean a;

    v(h owner, boolean flag) {
        this.b = owner;
        this.a = flag;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 40, String.valueOf(this.a));
    }
}
