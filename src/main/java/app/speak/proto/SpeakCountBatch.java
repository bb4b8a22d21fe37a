/*
 * Message class holding a repeated list of SpeakCountItemProto entries under field 1, with a
 * nested builder. The parsing constructor reads tags until it reads 0 or n() rejects one. It
 * appends each field-1 entry and keeps other data in unknownFields. b() writes the items and then
 * those unknown fields, and e() computes and caches the size of that output. The builder collects
 * items and freezes its list into a read-only one whenever it builds a message.
 */
package app.speak.proto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SpeakCountBatch extends w6.i_2
    implements w6.q_2 {

  private SpeakCountBatch(w6.i_2.b_2 builder) {
    super(builder);
    this.unknownFields = builder.i();
  }
  private SpeakCountBatch(boolean noInit) {
    this.unknownFields = w6.d_2.a;
  }

  /**
   * Shared empty instance, which mergeFrom recognizes by identity.
   */
  private static final SpeakCountBatch DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new SpeakCountBatch(true);
    DEFAULT_INSTANCE.initFields();
  }

  public static SpeakCountBatch getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private final w6.d_2 unknownFields;
  private SpeakCountBatch(
      w6.e_2 input,
      w6.g_2 extensionRegistry)
      throws w6.k_2 {
    initFields();
    // Bit 0x1 records that items was replaced by a fresh ArrayList during this parse, so the
    // finally block freezes only that list and leaves the shared empty list from initFields alone.
    int mutable_bitField0_ = 0;
    w6.d_2.b_2 unknownFields =
        w6.d_2.n();
    w6.f_2 unknownFieldsCodedOutput =
        w6.f_2.I(unknownFields, 1);
    try {
      boolean done = false;
      while (!done) {
        int tag = input.J();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            if (!n(input, unknownFieldsCodedOutput,
                                   extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field 1 with wire type 2 (1 × 8 + 2), the length-delimited form each nested
          // item is read from.
          case 10: {
            if ((mutable_bitField0_ & 0x00000001) != 0x00000001) {
              items = new ArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            items.add(input.t(SpeakCountItemProto.PARSER, extensionRegistry));
            break;
          }
        }
      }
    } catch (w6.k_2 e) {
      throw e.i(this);
    } catch (IOException e) {
      throw new w6.k_2(
          e.getMessage()).i(this);
    } finally {
      // Runs on success and failure alike, so even a partly parsed message ends with read-only
      // items and its collected unknown fields.
      if ((mutable_bitField0_ & 0x00000001) == 0x00000001) {
        items = Collections.unmodifiableList(items);
      }
      try {
        unknownFieldsCodedOutput.H();
      } catch (IOException e) {
      } finally {
        this.unknownFields = unknownFields.k();
      }
      k();
    }
  }
  /**
   * -1 means not yet checked, 0 false and 1 true, so the item walk runs only once.
   */
  private byte memoizedIsInitialized = -1;
  @Override
public final boolean isInitialized() {
    byte isInitialized = this.memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    for (int i1 = 0; i1 < getItemsCount(); i1++) {
      if (!getItems(i1).isInitialized()) {
        this.memoizedIsInitialized = 0;
        return false;
      }
    }
    this.memoizedIsInitialized = 1;
    return true;
  }

  @Override
public void b(w6.f_2 output) {
    // e() is called first so memoizedSerializedSize is filled before any bytes are written. The
    // loop then reuses i1 as its index.
    int i1 = this.e();
    for (i1 = 0; i1 < this.items.size(); i1++) {
      output.c0(1, (w6.p_2) this.items.get(i1));
    }
    output.h0(this.unknownFields);
  }

  private int memoizedSerializedSize = -1;
  @Override
public int e() {
    int memoizedSize = this.memoizedSerializedSize;
    if (memoizedSize != -1) return memoizedSize;

    memoizedSize = 0;
    for (int i1 = 0; i1 < this.items.size(); i1++) {
      memoizedSize += w6.f_2
        .r(1, (w6.p_2) this.items.get(i1));
    }
    memoizedSize += this.unknownFields.size();
    return this.memoizedSerializedSize = memoizedSize;
  }

  public static w6.r_2 PARSER =
      new w6.b_2() {
    @Override
	public SpeakCountBatch c(
        w6.e_2 input,
        w6.g_2 extensionRegistry)
        throws w6.k_2 {
      return new SpeakCountBatch(input, extensionRegistry);
    }
  };

  /**
   * Never null, and read-only once construction finishes: it starts as the immutable empty list,
   * and parsing and building only assign frozen lists.
   */
  private List items;
  public int getItemsCount() {
    return this.items.size();
  }
  public SpeakCountItemProto getItems(int index) {
    return (SpeakCountItemProto) this.items.get(index);
  }
  private void initFields() {
    this.items = Collections.emptyList();
  }

  public static SpeakCountBatchBuilder newBuilder() {
    return SpeakCountBatchBuilder.create();
  }
  @Override
public SpeakCountBatchBuilder f() {
    return newBuilder();
  }
  public static SpeakCountBatchBuilder newBuilder(SpeakCountBatch prototype) {
    return newBuilder().mergeFrom(prototype);
  }
  @Override
public SpeakCountBatchBuilder d() {
    return newBuilder(this);
  }

public static final class SpeakCountBatchBuilder extends
      w6.i_2.b_2
      implements w6.q_2 {

    // Construct using SpeakCountBatch.newBuilder()
    private SpeakCountBatchBuilder() {
      maybeForceBuilderInitialization();
    }
    private static SpeakCountBatchBuilder create() {
      return new SpeakCountBatchBuilder();
    }
    @Override
    public SpeakCountBatchBuilder clone() {
      return create().mergeFrom(buildPartial());
    }
    @Override
    public SpeakCountBatch build() {
      SpeakCountBatch result = buildPartial();
      if (!result.isInitialized()) {
        throw w6.a_2.a_3.h(result);
      }
      return result;
    }
    /**
     * Freezing the list and clearing bit 0x1 lets the built message and the builder share one
     * read-only list. A later change through the builder makes ensureItemsIsMutable copy the list
     * first, so the built message never changes.
     */
    public SpeakCountBatch buildPartial() {
      SpeakCountBatch result = new SpeakCountBatch(this);
      if ((bitField0 & 0x00000001) == 0x00000001) {
        items = Collections.unmodifiableList(items);
        bitField0 = (bitField0 & ~0x00000001);
      }
      result.items = items;
      return result;
    }
    @Override
    public w6.i_2.b_2 l(w6.i_2 other) {
      return mergeFrom((SpeakCountBatch)other);
    }

    public SpeakCountBatchBuilder mergeFrom(SpeakCountBatch other) {
      // The default instance adds nothing. An empty builder list adopts the other message's
      // read-only list without copying and clears bit 0x1 so the next change copies it. Otherwise
      // the other items are appended after the builder's own.
      if (other == SpeakCountBatch.getDefaultInstance()) return this;
      if (!other.items.isEmpty()) {
        if (items.isEmpty()) {
          items = other.items;
          bitField0 = (bitField0 & ~0x00000001);
        } else {
          ensureItemsIsMutable();
          items.addAll(other.items);
        }
      }
      this.n(
          this.i().c(other.unknownFields));
      return this;
    }
    @Override
    public SpeakCountBatchBuilder P(
        w6.e_2 input,
        w6.g_2 extensionRegistry)
        throws w6.k_2 {
      // Even when parsing throws, the message taken from the exception is merged in the finally
      // block before the exception propagates.
      SpeakCountBatch parsedMessage = null;
      try {
        parsedMessage = (SpeakCountBatch) PARSER.c(input, extensionRegistry);
      } catch (w6.k_2 e) {
        parsedMessage = (SpeakCountBatch) e.a();
        throw e;
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    private int bitField0;

    private List items =
      Collections.emptyList();
    /**
     * Bit 0x1 set means items is this builder's own ArrayList. When it is clear, the list may be
     * shared or immutable and is copied before the first change.
     */
    private void ensureItemsIsMutable() {
      if (!((bitField0 & 0x00000001) == 0x00000001)) {
        items = new ArrayList(items);
        bitField0 |= 0x00000001;
       }
    }

    private void maybeForceBuilderInitialization() {
    }
  }


}
