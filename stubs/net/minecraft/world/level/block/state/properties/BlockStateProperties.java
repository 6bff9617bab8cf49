// Stand-in for Minecraft's BlockStateProperties: the shared properties the stand-in blocks use.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final IntegerProperty AGE_1 = IntegerProperty.m_61631_("age", 0, 1);
    public static final IntegerProperty STAGE = IntegerProperty.m_61631_("stage", 0, 1);
    public static final EnumProperty<BambooLeaves> BAMBOO_LEAVES = EnumProperty.m_61587_("leaves", BambooLeaves.class);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF =
            EnumProperty.m_61587_("half", DoubleBlockHalf.class);
    public static final BooleanProperty WATERLOGGED = BooleanProperty.m_61465_("waterlogged");
    public static final BooleanProperty PERSISTENT = BooleanProperty.m_61465_("persistent");
    public static final IntegerProperty DISTANCE = IntegerProperty.m_61631_("distance", 1, 7);

    private BlockStateProperties() {
    }
}
