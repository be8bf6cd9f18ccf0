/*
 * Holds one exchange record as public fields with no methods: ids, code, name, sell, buy and nom
 * rates, dp, and a visibility flag that starts false.
 */
package com.evvotix.merlinwarehouse;

        public class StructExchange {
        public int exchangeid                 = 0;
        public int company             = 0;
        public String code               = "";
        public String name               = "";
        public double sell_rate               = 0;
        public double buy_rate               = 0;
        public double nom_rate               = 0;
        public int dp                = 0;
        public boolean flag_visible          = false;
}
