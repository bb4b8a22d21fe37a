/*
 * Message class with an int type under field 1 (6 when absent), repeated SpeakCountSetItem entries
 * under field 2 and repeated int ids under field 31, plus a nested builder. The parsing
 * constructor fills these from tagged input and keeps unrecognized data in unknownFields. b()
 * writes type if present, the items, each id, the extension writer's output and then the unknown
 * fields, and e() computes and caches the size of that output. The builder tracks type presence
 * and list ownership in bitField0 and hands read-only lists to each message it builds.
 */
package app.speak.proto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SpeakCountSet extends w6.i_2.d_2
    implements w6.q_2 {
  // Use SpeakCountSet.newBuilder() to construct.
  private SpeakCountSet(w6.i_2.c_2 builder) {
    super(builder);
    this.unknownFields = builder.i();
  }
  private SpeakCountSet(boolean noInit) {
    this.unknownFields = w6.d_2.a;
  }

  private static final SpeakCountSet DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new SpeakCountSet(true);
    DEFAULT_INSTANCE.initFields();
  }

  public static SpeakCountSet getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
public SpeakCountSet c() {
    return DEFAULT_INSTANCE;
  }

  private final w6.d_2 unknownFields;
  private SpeakCountSet(
      w6.e_2 input,
      w6.g_2 extensionRegistry)
      throws w6.k_2 {
    initFields();
    // Bits 0x2 and 0x4 mark the items and ids lists this parse replaced with fresh ArrayLists.
    // Type presence is kept separately in the message's own bitField0.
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
          // Tag 8 is field 1 as a varint (1 × 8 + 0). Reading it also sets the presence bit that
          // hasType() checks.
          case 8: {
            this.bitField0 |= 0x00000001;
            this.type = input.r();
            break;
          }
          // Tag 18 is field 2, length-delimited (2 × 8 + 2), holding one nested item.
          case 18: {
            if ((mutable_bitField0_ & 0x00000002) != 0x00000002) {
              items = new ArrayList();
              mutable_bitField0_ |= 0x00000002;
            }
            items.add(input.t(SpeakCountSetItem.PARSER, extensionRegistry));
            break;
          }
          // Tag 248 is field 31 with one varint per id (31 × 8 + 0), the form b() writes.
          case 248: {
            if (!((mutable_bitField0_ & 0x00000004) == 0x00000004)) {
              ids = new ArrayList();
              mutable_bitField0_ |= 0x00000004;
            }
            ids.add(input.r());
            break;
          }
          // Tag 250 is field 31 length-delimited (31 × 8 + 2), the packed form where one length
          // prefix covers a run of ids. The list is created only if that run is non-empty, and the
          // value from i(length) is passed back to h() after the run is read.
          case 250: {
            int length = input.z();
            int limit = input.i(length);
            if (!((mutable_bitField0_ & 0x00000004) == 0x00000004) &&
                input.e() > 0) {
              ids = new ArrayList();
              mutable_bitField0_ |= 0x00000004;
            }
            while (input.e() > 0) {
              ids.add(input.r());
            }
            input.h(limit);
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
      // Runs even after a failure: only the lists this parse created are frozen, and unknownFields
      // is set in every case.
      if ((mutable_bitField0_ & 0x00000002) == 0x00000002) {
        items = Collections.unmodifiableList(items);
      }
      if ((mutable_bitField0_ & 0x00000004) == 0x00000004) {
        ids = Collections.unmodifiableList(ids);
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
   * Same tri-state cache as for items: -1 unchecked, 0 false, 1 true. A message counts as
   * initialized only if every item is and q() holds.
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
    if (!this.q()) {
      this.memoizedIsInitialized = 0;
      return false;
    }
    this.memoizedIsInitialized = 1;
    return true;
  }

  @Override
public void b(w6.f_2 output) {
    // e() first fills the size cache, and the loops then reuse i1 as an index. An absent type is
    // not written, even though getType() returns 6.
    int i1 = this.e();
    w6.i_2.d_2.a_2 extensionWriter = this.w();
    if (((this.bitField0 & 0x00000001) == 0x00000001)) {
      output.Z(1, this.type);
    }
    for (i1 = 0; i1 < this.items.size(); i1++) {
      output.c0(2, (w6.p_2) this.items.get(i1));
    }
    for (i1 = 0; i1 < ids.size(); i1++) {
      output.Z(31, (Integer) this.ids.get(i1));
    }
    // The extension writer runs after the fixed fields and before the unknown fields, so its data
    // sits between them in the output.
    extensionWriter.a(19000, output);
    output.h0(this.unknownFields);
  }

  private int memoizedSerializedSize = -1;
  @Override
public int e() {
    int memoizedSize = this.memoizedSerializedSize;
    if (memoizedSize != -1) return memoizedSize;

    memoizedSize = 0;
    if (((this.bitField0 & 0x00000001) == 0x00000001)) {
      memoizedSize += w6.f_2
        .o(1, this.type);
    }
    for (int i1 = 0; i1 < this.items.size(); i1++) {
      memoizedSize += w6.f_2
        .r(2, (w6.p_2) this.items.get(i1));
    }
    // Ids count as dataSize for the values plus two bytes per id for the tag, because 248 is above
    // 127 and needs two varint bytes. Three ids, for example, add 6 tag bytes.
    int dataSize = 0;
    for (int k1 = 0; k1 < this.ids.size(); k1++) {
      dataSize += w6.f_2.p((Integer) this.ids.get(k1));
    }
    memoizedSize += dataSize;
    memoizedSize += 2 * this.getIdsList().size();
    memoizedSize += this.r();
    memoizedSize += this.unknownFields.size();
    return this.memoizedSerializedSize = memoizedSize;
  }

  public static w6.r_2 PARSER =
      new w6.b_2() {
    @Override
	public SpeakCountSet c(
        w6.e_2 input,
        w6.g_2 extensionRegistry)
        throws w6.k_2 {
      return new SpeakCountSet(input, extensionRegistry);
    }
  };

  private int bitField0;
  private int type;
  /**
   * True only when a type was parsed or was set on the builder; otherwise getType() returns the
   * default 6.
   */
  public boolean hasType() {
    return (this.bitField0 & 0x00000001) == 0x00000001;
  }
  public int getType() {
    return this.type;
  }
  private List items;
  public List getItemsList() {
    return this.items;
  }
  public int getItemsCount() {
    return this.items.size();
  }
  public SpeakCountSetItem getItems(int index) {
    return (SpeakCountSetItem) this.items.get(index);
  }
  private List ids;
  public List getIdsList() {
    return this.ids;
  }
  /**
   * Lists start as the shared immutable empty list and are later replaced, never changed in place,
   * by parsing or building.
   */
  private void initFields() {
    this.type = 6;
    this.items = Collections.emptyList();
    this.ids = Collections.emptyList();
  }

  public static SpeakCountSetBuilder newBuilder() {
    return SpeakCountSetBuilder.create();
  }
  @Override
public SpeakCountSetBuilder f() {
    return newBuilder();
  }
  public static SpeakCountSetBuilder newBuilder(SpeakCountSet prototype) {
    return newBuilder().mergeFrom(prototype);
  }
  @Override
public SpeakCountSetBuilder d() {
    return newBuilder(this);
  }

public static final class SpeakCountSetBuilder extends
      w6.i_2.c_2
      implements w6.q_2 {

    // Construct using SpeakCountSet.newBuilder()
    private SpeakCountSetBuilder() {
      maybeForceBuilderInitialization();
    }
    private static SpeakCountSetBuilder create() {
      return new SpeakCountSetBuilder();
    }
    @Override
    public SpeakCountSetBuilder clone() {
      return create().mergeFrom(buildPartial());
    }
    @Override
    public SpeakCountSet build() {
      SpeakCountSet result = buildPartial();
      if (!result.isInitialized()) {
        throw w6.a_2.a_3.h(result);
      }
      return result;
    }
    public SpeakCountSet buildPartial() {
      SpeakCountSet result = new SpeakCountSet(this);
      // Only bit 0x1 is carried over, because in the builder bits 0x2 and 0x4 mark list ownership,
      // not presence. type is copied either way, so an unset builder yields type 6 with hasType()
      // false.
      int from_bitField0_ = this.bitField0;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
        to_bitField0_ |= 0x00000001;
      }
      result.type = type;
      // Freezing a list and clearing its bit lets the message and builder share it read-only. The
      // next change through the builder copies the list first.
      if ((bitField0 & 0x00000002) == 0x00000002) {
        items = Collections.unmodifiableList(items);
        bitField0 = (bitField0 & ~0x00000002);
      }
      result.items = items;
      if ((bitField0 & 0x00000004) == 0x00000004) {
        ids = Collections.unmodifiableList(ids);
        bitField0 = (bitField0 & ~0x00000004);
      }
      result.ids = ids;
      result.bitField0 = to_bitField0_;
      return result;
    }
    @Override
    public w6.i_2.b_2 l(w6.i_2 other) {
      return mergeFrom((SpeakCountSet)other);
    }
    public SpeakCountSetBuilder mergeFrom(SpeakCountSet other) {
      // The default instance adds nothing. A set type overwrites the builder's, while items and
      // ids are appended. An empty builder list adopts the other's list without copying and clears
      // its ownership bit.
      if (other == SpeakCountSet.getDefaultInstance()) return this;
      if (other.hasType()) {
        setType(other.getType());
      }
      if (!other.items.isEmpty()) {
        if (items.isEmpty()) {
          items = other.items;
          bitField0 = (bitField0 & ~0x00000002);
        } else {
          ensureItemsIsMutable();
          items.addAll(other.items);
        }
      }
      if (!other.ids.isEmpty()) {
        if (ids.isEmpty()) {
          ids = other.ids;
          bitField0 = (bitField0 & ~0x00000004);
        } else {
          ensureIdsIsMutable();
          ids.addAll(other.ids);
        }
      }
      this.t(other);
      this.n(
          this.i().c(other.unknownFields));
      return this;
    }
    @Override
    public SpeakCountSetBuilder P(
        w6.e_2 input,
        w6.g_2 extensionRegistry)
        throws w6.k_2 {
      SpeakCountSet parsedMessage = null;
      try {
        parsedMessage = (SpeakCountSet) PARSER.c(input, extensionRegistry);
      } catch (w6.k_2 e) {
        // Even when parsing throws, the message taken from the exception is merged in the finally
        // block before the exception propagates.
        parsedMessage = (SpeakCountSet) e.a();
        throw e;
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    private int bitField0;

    /**
     * Default 6 matches initFields, so a builder without setType builds a message whose getType()
     * is 6.
     */
    private int type = 6;
    public SpeakCountSetBuilder setType(int value) {
      // Setting bit 0x1 makes buildPartial mark type as present, even when the value is 6.
      bitField0 |= 0x00000001;
      type = value;

      return this;
    }

    private List items =
      Collections.emptyList();
    private void ensureItemsIsMutable() {
      if (!((bitField0 & 0x00000002) == 0x00000002)) {
        items = new ArrayList(items);
        bitField0 |= 0x00000002;
       }
    }

    private List ids =
      Collections.emptyList();
    /**
     * Bit 0x4 set means ids is this builder's own ArrayList. When it is clear, the list may be
     * shared or immutable and is copied before the first change.
     */
    private void ensureIdsIsMutable() {
      if (!((bitField0 & 0x00000004) == 0x00000004)) {
        ids = new ArrayList(ids);
        bitField0 |= 0x00000004;
       }
    }

    private void maybeForceBuilderInitialization() {
    }
  }


}
