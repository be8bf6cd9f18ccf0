/*
 * Holds one entry for a selection list: a display text, a data string and a value string, plus
 * numeric ids, a quantity and a sequence number. It is a plain holder with no logic. Values arrive
 * either all at once through the eight-argument constructor or one by one through the setters. The
 * no-argument constructor sets every number to zero and every string to empty.
 */
package com.evvotix.merlinwarehouse;

public class StructCombo {
    private int comboid                    ;
    private int item                ;
    private String comboText      ;
    private String comboData            ;
    private String comboValue       ;
    private int Qty                ;
    private int Sequence                ;
    /**
     * combo_id is a separate field from comboid; the two are set and read independently, through
     * getCombo_id and getcomboid.
     */
    private int combo_id ;
    public StructCombo() {
        comboid = 0                      ;
        item = 0                  ;
        comboText = ""            ;
        comboData = ""                  ;
        comboValue = ""             ;
        Qty = 0                      ;
        Sequence = 0                      ;
        combo_id = 0;
    }
    /**
     * Arguments are assigned in parameter order with no checks, so null strings are stored as
     * given. The parameters ComboText, ComboData and ComboValue go to the lowercase fields
     * comboText, comboData and comboValue.
     */
    public StructCombo(
            int comboid             ,
            int item         ,
            String ComboText             ,
            String ComboData      ,
            String ComboValue    ,
            int Qty        ,
            int Sequence        ,
            int combo_id
    ) {
        this.comboid        = comboid                       ;
        this.item           = item                          ;
        this.comboText      = ComboText                     ;
        this.comboData      = ComboData                     ;
        this.comboValue     = ComboValue                    ;
        this.Qty             = Qty                           ;
        this.Sequence        = Sequence                      ;
        this.combo_id = combo_id;
    }
    public int getcomboid() {             return comboid;         }
    public void setcomboid(int value) {         comboid = value;     }
    public int getItem() {             return item;         }
    public void setItem(int value) {         item = value;     }
    public String getComboText() {             return comboText;         }
    public void setComboText(String value) {         comboText = value;     }
    public String getComboData() {             return comboData;         }
    public void setComboData(String value) {         comboData = value;     }
    public String getComboValue() {             return comboValue;         }
    public void setComboValue(String value) {         comboValue = value;     }
    public int getQty() {             return Qty;         }
    public void setQty(int value) {         Qty = value;     }
    public int getSequence() {             return Sequence;         }
    public void setSequence(int value) {         Sequence = value;     }
    public int getCombo_id() {             return combo_id;         }
    public void setCombo_id(int value) {         combo_id = value;     }
}
