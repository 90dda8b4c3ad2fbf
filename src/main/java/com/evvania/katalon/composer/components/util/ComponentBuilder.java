/*
 * Records a control's style bits, its GridData, an optional GridLayout and a list of deferred
 * settings. build() then makes the control through the factory and applies them in this order:
 * layout, layout data, settings, then autoWidth. The static factories fix the control type and
 * base style, and the chained methods only change builder state. Their order therefore does not
 * matter, except among settings, which run in the order they were added. The margin methods need a
 * builder with a layout, which only gridContainer and group make.
 */
package com.evvania.katalon.composer.components.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

/**
 * Builds a control with its GridData (and, for containers, its GridLayout) in one fluent chain. The
 * control is made by build(), after every style bit is known.
 */
public class ComponentBuilder<T extends Control> {

    private final Composite parent;

    /**
     * A constructor reference such as Label::new, called with the parent and the final style.
     */
    private final BiFunction<Composite, Integer, T> factory;

    /**
     * Grows by OR, as in border, until build.
     */
    private int style;

    /**
     * Null for controls that are not grid containers; build applies it only when it is present.
     */
    private GridLayout layout;

    /**
     * Handed to the control itself rather than copied, so changes made after setLayoutData still
     * reach the control, as autoWidth's are.
     */
    private final GridData layoutData = new GridData();

    /**
     * Deferred steps that need the control; each method adds one, and build runs them in order.
     */
    private final List<Consumer<T>> settings = new ArrayList<>();

    /**
     * SWT.DEFAULT means that no width hint is computed.
     */
    private int autoWidth = SWT.DEFAULT;

    private ComponentBuilder(Composite parent, BiFunction<Composite, Integer, T> factory, int style) {
        this.parent = parent;
        this.factory = factory;
        this.style = style;
    }

    public static ComponentBuilder<Composite> gridContainer(Composite parent) {
        return gridContainer(parent, 1);
    }

    public static ComponentBuilder<Composite> gridContainer(Composite parent, int columns) {
        // The columns are not made equal in width.
        ComponentBuilder<Composite> builder = new ComponentBuilder<>(parent, Composite::new, SWT.NONE);
        builder.layout = new GridLayout(columns, false);
        return builder;
    }

    public static ComponentBuilder<Group> group(Composite parent) {
        ComponentBuilder<Group> builder = new ComponentBuilder<>(parent, Group::new, SWT.NONE);
        builder.layout = new GridLayout();
        return builder;
    }

    public static ComponentBuilder<CTabFolder> tabFolder(Composite parent) {
        return new ComponentBuilder<>(parent, CTabFolder::new, SWT.NONE);
    }

    public static ComponentBuilder<Label> label(Composite parent) {
        return new ComponentBuilder<>(parent, Label::new, SWT.NONE);
    }

    /**
     * A horizontal line that stretches across its cell.
     */
    public static ComponentBuilder<Label> separator(Composite parent) {
        return new ComponentBuilder<>(parent, Label::new, SWT.SEPARATOR | SWT.HORIZONTAL).fillHorizontal();
    }

    public static ComponentBuilder<Link> link(Composite parent) {
        return new ComponentBuilder<>(parent, Link::new, SWT.NONE);
    }

    public static ComponentBuilder<Button> button(Composite parent) {
        return button(parent, SWT.PUSH);
    }

    public static ComponentBuilder<Button> button(Composite parent, int style) {
        return new ComponentBuilder<>(parent, Button::new, style);
    }

    public static ComponentBuilder<Button> checkBox(Composite parent) {
        return button(parent, SWT.CHECK);
    }

    public static ComponentBuilder<Combo> comboBox(Composite parent, int style) {
        return new ComponentBuilder<>(parent, Combo::new, style);
    }

    /**
     * A small "?" button that opens the given help page.
     */
    public static ComponentBuilder<Button> helpButton(Composite parent, String helpUrl) {
        // Clicking opens the address with the system's default program, and the tooltip shows it.
        ComponentBuilder<Button> builder = button(parent).text("?").onSelection(event -> Program.launch(helpUrl));
        builder.settings.add(button -> button.setToolTipText(helpUrl));
        return builder;
    }

    /**
     * A null text sets none.
     */
    public ComponentBuilder<T> text(String text) {
        if (text != null) {
            settings.add(control -> {
                // Only these four types take text; for any other type, such as Combo, the setting
                // does nothing.
                if (control instanceof Label label) {
                    label.setText(text);
                } else if (control instanceof Button button) {
                    button.setText(text);
                } else if (control instanceof Link link) {
                    link.setText(text);
                } else if (control instanceof Group group) {
                    group.setText(text);
                }
            });
        }
        return this;
    }

    public ComponentBuilder<T> bold() {
        // The font comes from JFace's registry, which owns it, so the control does not dispose it.
        settings.add(control -> control.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT)));
        return this;
    }

    public ComponentBuilder<T> italic() {
        settings.add(
                control -> control.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT)));
        return this;
    }

    /**
     * Style bits must be set before build, since SWT fixes them when the control is made.
     */
    public ComponentBuilder<T> border() {
        style |= SWT.BORDER;
        return this;
    }

    /**
     * The width only acts as a switch: any positive value adds SWT.BORDER, and zero or less adds
     * nothing.
     */
    public ComponentBuilder<T> border(int width) {
        return width > 0 ? border() : this;
    }

    public ComponentBuilder<T> margin(int margin) {
        return margin(margin, margin);
    }

    /**
     * Needs a layout; gridContainer and group set one, while the other factories leave it null.
     */
    public ComponentBuilder<T> margin(int marginHeight, int marginWidth) {
        layout.marginHeight = marginHeight;
        layout.marginWidth = marginWidth;
        return this;
    }

    public ComponentBuilder<T> marginTop(int margin) {
        layout.marginTop = margin;
        return this;
    }

    public ComponentBuilder<T> marginLeft(int margin) {
        layout.marginLeft = margin;
        return this;
    }

    public ComponentBuilder<T> marginBottom(int margin) {
        layout.marginBottom = margin;
        return this;
    }

    /**
     * Fills and grabs in both directions, so the control takes all spare room in its cell.
     */
    public ComponentBuilder<T> fill() {
        layoutData.horizontalAlignment = SWT.FILL;
        layoutData.verticalAlignment = SWT.FILL;
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        return this;
    }

    public ComponentBuilder<T> fillHorizontal() {
        layoutData.horizontalAlignment = SWT.FILL;
        layoutData.grabExcessHorizontalSpace = true;
        return this;
    }

    public ComponentBuilder<T> left() {
        layoutData.horizontalAlignment = SWT.BEGINNING;
        return this;
    }

    public ComponentBuilder<T> right() {
        layoutData.horizontalAlignment = SWT.END;
        return this;
    }

    public ComponentBuilder<T> top() {
        layoutData.verticalAlignment = SWT.TOP;
        return this;
    }

    public ComponentBuilder<T> center() {
        layoutData.verticalAlignment = SWT.CENTER;
        return this;
    }

    public ComponentBuilder<T> colSpan(int span) {
        layoutData.horizontalSpan = span;
        return this;
    }

    public ComponentBuilder<T> horizontalIndent(int indent) {
        layoutData.horizontalIndent = indent;
        return this;
    }

    public ComponentBuilder<T> verticalIndent(int indent) {
        layoutData.verticalIndent = indent;
        return this;
    }

    public ComponentBuilder<T> height(int height) {
        layoutData.heightHint = height;
        return this;
    }

    /**
     * At least this wide, wider when the content needs it.
     */
    public ComponentBuilder<T> autoWidth(int width) {
        // Measured in build after all settings, so that text and font count.
        autoWidth = width;
        return this;
    }

    /**
     * Hidden and left out of the layout until shown with ComponentUtil.
     */
    public ComponentBuilder<T> hide() {
        // Runs as a setting, after setLayoutData, because ComponentUtil.hide sets exclude on the
        // GridData it finds there.
        settings.add(control -> ComponentUtil.hide(control));
        return this;
    }

    public ComponentBuilder<T> onSelection(Listener listener) {
        settings.add(control -> control.addListener(SWT.Selection, listener));
        return this;
    }

    public T build() {
        T control = factory.apply(parent, style);
        // Only gridContainer and group set a layout, and both make Composites, so the cast holds.
        if (layout != null) {
            ((Composite) control).setLayout(layout);
        }
        control.setLayoutData(layoutData);
        // Settings run after the layout data is set, which hide needs, and before the measuring
        // for autoWidth.
        settings.forEach(setting -> setting.accept(control));
        if (autoWidth != SWT.DEFAULT) {
            // Example: autoWidth(100) on a button whose preferred width is 80 gives a hint of 100;
            // with a preferred width of 130, the hint is 130.
            layoutData.widthHint = Math.max(autoWidth, control.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        }
        return control;
    }
}
