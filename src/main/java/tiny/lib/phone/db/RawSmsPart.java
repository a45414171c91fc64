package tiny.lib.phone.db;

import tiny.lib.phone.sms.SmsPart;
import tiny.lib.sorm.PersistentDbObject;
import tiny.lib.sorm.annotations.Column;
import tiny.lib.sorm.annotations.Index;
import tiny.lib.sorm.annotations.IndexColumn;
import tiny.lib.sorm.annotations.Indexes;
import tiny.lib.sorm.annotations.Table;

/**
 * Table "sms_parts": received parts of a multipart message, kept until all parts are in. A part is
 * found by its sender (or, for a message without a sender number, its destination port) and
 * reference number; the stored PDU rebuilds its SmsPart on load.
 */
@Table(name = "sms_parts")
@Indexes(indexes = @Index(name = "sms_parts_index", columns = {
        @IndexColumn(name = "number"),
        @IndexColumn(name = "dstPort"),
        @IndexColumn(name = "refNumber")
}))
public class RawSmsPart extends PersistentDbObject {

    @Column
    public String number;
    @Column
    public int dstPort;
    @Column
    public int refNumber;
    @Column
    public int seqNumber;
    @Column
    public boolean incoming;
    @Column
    public boolean cdma;
    @Column
    public boolean report;
    @Column
    public int slot;
    @Column
    public String data;

    public SmsPart sms;

    public RawSmsPart() {
    }

    public RawSmsPart(SmsPart sms) {
        this.sms = sms;
        number = sms.getSender();
        dstPort = sms.getPort();
        refNumber = sms.getRefNumber();
        seqNumber = sms.getSeqNumber();
        incoming = sms.incoming;
        cdma = sms.cdma;
        report = sms.report;
        slot = sms.slot;
        data = sms.data;
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        sms = SmsPart.create(incoming, cdma, report, slot, data);
    }
}
