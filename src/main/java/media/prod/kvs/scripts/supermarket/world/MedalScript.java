package media.prod.kvs.scripts.supermarket.world;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import media.prod.kvs.scripts.generic.world.AbstractMedalScript;
import media.prod.kvs.scripts.generic.world.ScoreManager;
import media.prod.kvs.scripts.generic.world.ScoreSheet;

/**
 * Works out which medals one player earned by comparing that player's score sheet with every sheet
 * held by the ScoreManager.
 */
public class MedalScript extends AbstractMedalScript {

    /**
     * A medal flag starts true only when the player has a qualifying value. Any sheet that beats
     * it clears the flag. Ties keep the flag, so several players can hold the same medal.
     */
    public void sendMedals(int playerId) {
        ScoreManager sm = (ScoreManager) sc.getScript("ScoreManager");

        int po_trig = sm.getScoreSheet(playerId).getTriggered();
        int po_act = sm.getScoreSheet(playerId).getActivatedPoints();
        long min3time = minThreeLapSum(sm.getScoreSheet(playerId));
        long max3time = maxThreeLapSum(sm.getScoreSheet(playerId));
        long total_time = totalLapTime(sm.getScoreSheet(playerId));
        int tt = sm.getScoreSheet(playerId).getActivated();

        //initialise: assume I am winning until proven otherwise
        boolean medal_shop_spree = (po_trig != 0);
        boolean medal_coupon_cutter = (po_act != 0);
        // Fewer than three laps yields Long.MAX_VALUE, so such a player never gets this medal.
        boolean medal_expr_checkout = (min3time != Long.MAX_VALUE);
        // Likewise, Long.MIN_VALUE marks fewer than three laps and rules out this medal.
        boolean medal_granny = (max3time != Long.MIN_VALUE);
        boolean medal_honest_roll = (total_time != 0);
        boolean medal_comeback_king = (tt != 0);

        boolean medal_sunday = sm.getScoreSheet(playerId).hasSundayDriver();

        // The iteration includes the player's own sheet. For the lap-time medals and the shopping
        // spree, the strict comparisons keep that sheet from clearing the flag.
        Iterator i = sm.getScoreSheets().iterator();
        //'obj' - object from score table, 'playerId' is the playerId I am processing this for
        while (i.hasNext()) {
            ScoreSheet obj = (ScoreSheet) i.next();

            int o_trig = obj.getTriggered();
            //another player with a higher non-zero triggered count takes the shopping spree
            if (medal_shop_spree && (o_trig > po_trig && o_trig != 0)) {
                medal_shop_spree = false;
            }
            //skip my own sheet; anyone with at least half of my activations takes the comeback king
            if (medal_comeback_king && obj.getPlayerId() != playerId) {
                // Example: with 10 of my activations, any other player with 5 or more clears this
                // medal.
                if (obj.getActivated() * 2 >= tt) {
                    medal_comeback_king = false;
                }
            }

            //another player with non-zero activated points below mine takes the coupon cutter
            int o_act = obj.getActivatedPoints();
            if (medal_coupon_cutter && (o_act < po_act && o_act != 0)) {
                medal_coupon_cutter = false;
            }

            // A sheet with fewer than three laps returns Long.MAX_VALUE, so it can never beat
            // this.
            long o_ttime3 = minThreeLapSum(obj);
            //if anyone had a smaller three-lap sum, forget the express checkout
            if (medal_expr_checkout && (o_ttime3 < min3time)) {
                medal_expr_checkout = false;
            }

            long o_ttime3max = maxThreeLapSum(obj);
            //if anyone had a larger three-lap sum, forget the granny
            if (medal_granny && (o_ttime3max > max3time)) {
                medal_granny = false;
            }

            // A sheet with no laps totals 0, which is below any positive total, so it clears this
            // medal.
            long o_ttime = totalLapTime(obj);
            //if anyone had a smaller total lap time, forget the honest roller
            if (medal_honest_roll && (o_ttime < total_time)) {
                medal_honest_roll = false;
            }
        }
        List medals = new ArrayList();

        if (medal_shop_spree) {
            medals.add("ShoppingSpree");
        }
        if (medal_coupon_cutter) {
            medals.add("CouponCutter");
        }
        if (medal_expr_checkout) {
            medals.add("ExpressCheckout");
        }
        if (medal_granny) {
            medals.add("Granny");
        }
        if (medal_sunday) {
            medals.add("SundayDriver");
        }
        if (medal_comeback_king) {
            medals.add("ComebackKing");
        }
        //the honest roller also requires that I activated nothing
        if (medal_honest_roll && (sm.getScoreSheet(playerId).getActivated() == 0)) {
            medals.add("HonestRoller");
        }
        sendMedalList(playerId, medals);
    }

    /**
     * Smallest sum of three consecutive laps, with the window sliding one lap at a time. Laps 10,
     * 20, 5, 30 give sums 35 and 55, so the result is 35. The lap entries must be Long objects.
     */
    private long minThreeLapSum(ScoreSheet score) {
        List lapTimes = score.getLaps();
        Long a = null, b = null, c = null;
        long min = Long.MAX_VALUE;
        if (lapTimes.size() < 3) {
            return min;
        }

        a = (Long) lapTimes.get(0);
        b = (Long) lapTimes.get(1);
        c = null;

        long total3times = 0L;

        for (int i = 2; i < lapTimes.size(); ++i) {
            c = (Long) lapTimes.get(i);
            total3times = a.longValue() + b.longValue() + c.longValue();
            if (total3times < min) {
                min = total3times;
            }
            // Shift the window by one lap so the next pass adds the following lap.
            a = b;
            b = c;
        }
        return min;
    }

    /**
     * Uses the same window as minThreeLapSum but keeps the largest sum. For laps 10, 20, 5, 30
     * that is 55.
     */
    private long maxThreeLapSum(ScoreSheet score) {
        List lapTimes = score.getLaps();
        Long a = null, b = null, c = null;
        long max = Long.MIN_VALUE;
        if (lapTimes.size() < 3) {
            return max;
        }

        a = (Long) lapTimes.get(0);
        b = (Long) lapTimes.get(1);
        c = null;

        long total3times = 0L;

        for (int i = 2; i < lapTimes.size(); ++i) {
            c = (Long) lapTimes.get(i);
            total3times = a.longValue() + b.longValue() + c.longValue();
            if (total3times > max) {
                max = total3times;
            }
            a = b;
            b = c;
        }
        return max;
    }

    /**
     * Sum of all laps. An empty lap list gives 0, which keeps the honest roller flag false from
     * the start.
     */
    private long totalLapTime(ScoreSheet score) {
        List lapTimes = score.getLaps();
        long total = 0L;
        Long tmp = null;
        for (int i = 0; i < lapTimes.size(); ++i) {
            tmp = (Long) (lapTimes.get(i));
            total += tmp.longValue();
        }
        return total;
    }

}
