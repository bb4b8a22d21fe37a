package M6;

import K6.Q_2;
import K6.o_2;
import K6.v_2;

import Z5.M_2;
import Z5.N_2;
import Z5.O_2;
import Z5.b0_2;
import Z5.e_2;
import Z5.m_2;
import Z5.u_2;
import Z5.x_2;

import a6.g_2;

import c6.D_2;
import c6.p_2;

import java.util.Collection;
import java.util.List;

import app.text.f_2;

// Placeholder function for errors: every copy operation returns this same instance.
public class a_2 extends D_2 {

    /**
     * Source kept by this placeholder itself; the superclass always receives O_2.a as its source
     * instead.
     */
    private final o_2.d_2 D;

    /**
     * The superclass gets no original, the fixed name "<ERROR FUNCTION>" and DECLARATION kind,
     * whatever owner is passed.
     */
    public a_2(e_2 containingDeclaration, o_2.d_2 source) {
        super(containingDeclaration, null,
                g_2.n.b(), f_2.i("<ERROR FUNCTION>"), Z5.b_2.a_2.DECLARATION,
                O_2.a);

        D = source;
    }

    /**
     * Returns null for any visitor instead of dispatching to it.
     */
    @Override
    public Object B0(Z5.a_2.a_3 visitor) {
        return null;
    }

    /**
     * Copying never creates a new object, so every copy is this same instance.
     */
    @Override
    protected p_2 b0(m_2 newOwner, u_2 original, Z5.b_2.a_2 kind, f_2 newName,
                                   g_2 annotations, O_2 source) {
        return this;
    }

    /**
     * Modality, visibility and kind changes are ignored; the result is this same instance.
     */
    @Override
    public N_2 m(m_2 newOwner, x_2 modality, b0_2 visibility, Z5.b_2.a_2 kind,
                                  boolean copyOverrides) {
        return this;
    }

    @Override
    public boolean isSuspend() {
        return false;
    }

    /**
     * Overridden descriptors are ignored, so this function never records any.
     */
    @Override
    public void s0(Collection overriddenDescriptors) {

    }

    /**
     * Every setter ignores its argument and returns the same builder; build always yields this
     * instance, so copies made through the builder stay identical.
     */
    @Override
    public u_2.a_2 t() {
        return new u_2.a_2() {

            @Override
            public u_2.a_2 a() {
                return this;
            }

            @Override
            public u_2.a_2 b(List parameters) {
                return this;
            }

            @Override
            public u_2.a_2 c(Q_2 outType) {
                return this;
            }

            @Override
            public u_2.a_2 d(b0_2 visibility) {
                return this;
            }

            @Override
            public u_2.a_2 e() {
                return this;
            }

            @Override
            public u_2.a_2 f() {
                return this;
            }

            @Override
            public u_2.a_2 g(boolean preserveSource) {
                return this;
            }

            @Override
            public u_2.a_2 h(m_2 owner) {
                return this;
            }

            @Override
            public u_2.a_2 i(v_2 inReceiverType) {
                return this;
            }

            @Override
            public u_2.a_2 j(x_2 modality) {
                return this;
            }

            @Override
            public u_2.a_2 k(Z5.b_2.a_2 kind) {
                return this;
            }

            @Override
            public u_2.a_2 l(List outTypeParameters) {
                return this;
            }

            @Override
            public u_2.a_2 m() {
                return this;
            }

            @Override
            public u_2.a_2 n(g_2 additionalAnnotations) {
                return this;
            }

            @Override
            public u_2.a_2 o(M_2 descriptor) {
                return this;
            }

            @Override
            public u_2.a_2 p(f_2 newName) {
                return this;
            }

            @Override
            public u_2.a_2 q(M_2 original) {
                return this;
            }

            @Override
            public u_2.a_2 r() {
                return this;
            }

            @Override
            public N_2 build() {
                return a_2.this;
            }
        };
    }
}
