/*
 * Holds ten static i_2.f_2 values, each built once at class initialization by i_2.l or i_2.m from
 * a container object, several plain arguments and a Class. registerAllExtensions hands every one
 * of them to the w6.g_2 the caller passes in. Because the fields are static final, each call
 * passes the same instances.
 */
package app.proto;

import app.speak.proto.b_2;
import app.speak.proto.c_2;
import app.speak.proto.d_2;
import app.speak.proto.g_2;
import app.speak.proto.l_2;
import app.speak.proto.n_2;
import app.speak.proto.q_2;
import app.speak.proto.s_2;
import app.speak.proto.u_2;

import w6.i_2;
import w6.y_2;

public abstract class ProtoExtensions {
    /**
     * Built with i_2.m, like repeatedMessageExtension, rather than with i_2.l like the other eight
     * fields. It is paired with Integer.class and y_2.b_2.INT32.
     */
    public static final i_2.f_2 intExtension = i_2.m(
        l_2.I(), 0, null, null, 151, y_2.b_2.INT32, Integer.class);

    /**
     * The eight i_2.l fields share every argument except the first, so a new field of this kind
     * differs only there.
     */
    public static final i_2.f_2 firstMessageExtension = i_2.l(
            c_2.g0(), b_2.x(), null, 150, y_2.b_2.MESSAGE, false, b_2.class);

    public static final i_2.f_2 secondMessageExtension = i_2.l(
            d_2.F(), b_2.x(), null, 150, y_2.b_2.MESSAGE, false, b_2.class);

    /**
     * The first argument comes from q6.i_2, a different class from the imported w6.i_2, so it has
     * to be written fully qualified.
     */
    public static final i_2.f_2 thirdMessageExtension = i_2.l(
            q6.i_2.R(), b_2.x(), null, 150, y_2.b_2.MESSAGE, false, b_2.class);

    public static final i_2.f_2 fourthMessageExtension = i_2.l(
            n_2.O(), b_2.x(), null, 150, y_2.b_2.MESSAGE, false, b_2.class);

    /**
     * Shares its first argument n_2.O() with fourthMessageExtension. It passes b_2.b_3.c_2.J()
     * twice and uses b_2.b_3.c_2.class instead of b_2.class.
     */
    public static final i_2.f_2 repeatedMessageExtension = i_2.m(
            n_2.O(), b_2.b_3.c_2.J(), b_2.b_3.c_2.J(), null, 151, y_2.b_2.MESSAGE, b_2.b_3.c_2.class);

    public static final i_2.f_2 fifthMessageExtension = i_2.l(
            g_2.B(), b_2.x(), null, 150, y_2.b_2.MESSAGE, false, b_2.class);

    public static final i_2.f_2 sixthMessageExtension = i_2.l(
            u_2.G(), b_2.x(), null, 150, y_2.b_2.MESSAGE, false, b_2.class);

    public static final i_2.f_2 seventhMessageExtension = i_2.l(
            q_2.W(), b_2.x(), null, 150, y_2.b_2.MESSAGE, false, b_2.class);

    public static final i_2.f_2 eighthMessageExtension = i_2.l(
            s_2.I(), b_2.x(), null, 150, y_2.b_2.MESSAGE, false, b_2.class);
    /**
     * Adds the fields in declaration order; a field left out of this list is not passed to the
     * registry by this method.
     */
    public static void registerAllExtensions(w6.g_2 extensionRegistry) {
        extensionRegistry.a(intExtension);
        extensionRegistry.a(firstMessageExtension);
        extensionRegistry.a(secondMessageExtension);
        extensionRegistry.a(thirdMessageExtension);
        extensionRegistry.a(fourthMessageExtension);
        extensionRegistry.a(repeatedMessageExtension);
        extensionRegistry.a(fifthMessageExtension);
        extensionRegistry.a(sixthMessageExtension);
        extensionRegistry.a(seventhMessageExtension);
        extensionRegistry.a(eighthMessageExtension);
    }

}
