/*
 * Pairs a state id with a set of state ids; toString prints the set, an arrow and the id, ending
 * in a newline.
 */
package clark.fa.builder.minimizeFSA;

import java.util.Set;

public class CoupleHolder {
        public int intNewState;
        public Set setOldStates;

        CoupleHolder(int intNewState, Set setOldStates) {
                this.intNewState = intNewState;
                this.setOldStates = setOldStates;
        }

        public String toString() {
                return new StringBuffer().append(setOldStates.toString())
                                .append(" ---> ").append(this.intNewState).append(
                                                "\n").toString();
        }

}
