package com.igexin.push.core.b;

/**
 * Runs the held string through h.access$3900 and passes it to h.access$3800 with code 50 when the
 * flag is true, else code 49.
 */
class w extends com.igexin.push.b.d {
    final h c;
    final boolean a;
    final String b;

    w(h owner, boolean flag, String str) {
        this.c = owner;
        this.a = flag;
        this.b = str;
    }

    @Override // com.igexin.push.b.d
    public void a() {
        h.access$3800(h.a(), this.d, this.a ? 50 : 49, h.access$3900(this.c, this.b));
    }
}
