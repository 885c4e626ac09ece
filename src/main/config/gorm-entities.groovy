// Compiler configuration: a class marked @grails.persistence.Entity (the Grails domain annotation)
// also gets GORM's entity transformation, as the Grails domain class plugin gave it.
import org.codehaus.groovy.control.customizers.ASTTransformationCustomizer
import org.codehaus.groovy.control.customizers.SourceAwareCustomizer

def gormEntities = new SourceAwareCustomizer(new ASTTransformationCustomizer(grails.gorm.annotation.Entity))
gormEntities.classValidator = { classNode -> classNode.annotations.any { it.classNode.name == "grails.persistence.Entity" } }
configuration.addCompilationCustomizers(gormEntities)
