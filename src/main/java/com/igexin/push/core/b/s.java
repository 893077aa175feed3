package com.igexin.push.core.b;

/**
 * Runs the held string through h.access$3900 and passes the result with code 22 to h.access$3800.
 */
class s extends com.igexin.push.b.d {
    final h b;
    final String a;

    s(h owner, String str) {
        this.b = owner;
        this.a = str;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3800(h.a(), this.d, 22, h.access$3900(this.b, this.a));
    }
}
