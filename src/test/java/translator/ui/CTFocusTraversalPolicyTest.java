/*
 * Checks that CTFocusTraversalPolicy moves focus in the order of the vector it is given, not the
 * order in which the frame holds its components. It also checks that focus wraps from last to
 * first and back, and that a disabled component is passed over. All Swing work runs on the event
 * dispatch thread through invokeAndWait.
 */
package translator.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class CTFocusTraversalPolicyTest {

    @Test
    void cyclesGivenOrderSkippingDisabled() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            frame.setLayout(new FlowLayout());
            // Button x sits in the frame but not in the policy's vector, so none of the calls
            // below may return it.
            JButton a = new JButton("a"), b = new JButton("b"), c = new JButton("c"), other = new JButton("x");
            // the frame's order differs from the policy's
            frame.add(c);
            frame.add(other);
            frame.add(b);
            frame.add(a);
            frame.pack();
            frame.setVisible(true);
            Vector<JButton> order = new Vector<>();
            order.add(a);
            order.add(b);
            order.add(c);
            CTFocusTraversalPolicy policy = new CTFocusTraversalPolicy(order);
            assertSame(a, policy.getFirstComponent(frame));
            assertSame(c, policy.getLastComponent(frame));
            assertSame(b, policy.getComponentAfter(frame, a));
            assertSame(a, policy.getComponentAfter(frame, c));
            assertSame(c, policy.getComponentBefore(frame, a));
            b.setEnabled(false);
            assertSame(c, policy.getComponentAfter(frame, a));
            assertSame(a, policy.getComponentBefore(frame, c));
            frame.dispose();
        });
    }
}
