<#ftl output_format="HTML">
<html>
<head><title>${params.title!}</title></head>
<body>
<h1>${params.title!}</h1>
<#if project??>
<p>${project.name} (${project.key}): <#if projectWithPlans>has plans<#else>has no plans</#if></p>
</#if>
<dl>
<#list params as name, value>
    <dt>${name}</dt><dd>${value!}</dd>
</#list>
</dl>
</body>
</html>
