package translator.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Moves the focus through a fixed list of components, in the list's order, wrapping from the
 * last to the first and back. Components that cannot take the focus right now (hidden,
 * disabled or not focusable) are skipped.
 */
public class CTFocusTraversalPolicy extends FocusTraversalPolicy 
{
	private final List<Component> order;
	
	public CTFocusTraversalPolicy(Vector<? extends Component> order)
	{
		// The vector is copied, so later changes to it do not change the traversal order.
		this.order = new ArrayList<>(order);
	}
	
	@Override
	public Component getComponentAfter(Container root, Component component)
	{
		// An unknown component gives index -1, so the walk starts at index 0 and returns the first
		// component that can take the focus.
		return step(order.indexOf(component), 1);
	}
	
	@Override
	public Component getComponentBefore(Container root, Component component)
	{
		int i = order.indexOf(component);
		// an unknown component counts as standing after the last one
		return step(i == -1 ? order.size() : i, -1);
	}
	
	@Override
	public Component getFirstComponent(Container root)
	{
		return step(-1, 1);
	}
	
	@Override
	public Component getLastComponent(Container root)
	{
		return step(order.size(), -1);
	}
	
	@Override
	public Component getDefaultComponent(Container root)
	{
		return getFirstComponent(root);
	}
	
	/**
	 * Walks from index in direction (1 or -1), wrapping around, to the first component that can
	 * take the focus. Null when none can.
	 */
	private Component step(int index, int direction)
	{
		int n = order.size();
		for (int k = 1; k <= n; k++)
		{
			// floorMod also wraps negative sums: index 0, direction -1 and five components give 4.
			// With no components the loop never runs and null is returned.
			Component c = order.get(Math.floorMod(index + k*direction, n));
			if (c != null && c.isShowing() && c.isEnabled() && c.isFocusable())
				return c;
		}
		return null;
	}
}
