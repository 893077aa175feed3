package com.igexin.push.core.b;

/**
 * Holds a long given at construction and passes it as text with code 21 to h.access$3700.
 */
class ad extends com.igexin.push.b.d {
    final h b;
    final long a;

    ad(h owner, long time) {
        this.b = owner;
        this.a = time;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3700(h.a(), this.d, 21, String.valueOf(this.a));
    }
}
